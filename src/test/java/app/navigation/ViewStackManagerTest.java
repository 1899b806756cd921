package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import window.hook.RenderableView;

@RunWith(RobolectricTestRunner.class)
public class ViewStackManagerTest {

    @After
    public void tearDown() {
        // ViewStackManager is a process-wide singleton. Resetting it after each test keeps one
        // test's windows and pause state out of the next.
        ViewStackManager.reset();
    }

    @Test
    public void aDialogOverTheActivityIsAFloatingWindowAboveIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewStackManager.getInstance().onActivityChanged(activity);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        // Runs the pending main-looper work so the dialog's window is attached before the stack is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Elements run bottom to top: the activity's window first and the dialog last, so the
        // dialog is also the top element.
        List<RenderableView> elements = ViewStackManager.getInstance().getVisibleElements();
        assertEquals(2, elements.size());
        assertSame(activity.getWindow().getDecorView(), elements.get(0).getWindowView());
        assertFalse(elements.get(0).isFloating());
        assertSame(dialog.getWindow().getDecorView(), elements.get(1).getWindowView());
        assertTrue(elements.get(1).isFloating());
        assertEquals("Dialog", ViewStackManager.getInstance().getTopElement().getTypeName());
    }
}
