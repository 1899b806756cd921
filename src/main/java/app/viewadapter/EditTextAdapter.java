/*
 * Times how long an EditText holds focus and reports that time when the text has changed. adapt
 * replaces the view's focus listener with a FocusListener that wraps the previous one. The
 * listener's timer runs from focus gain. On focus loss, or when notifyFocused is called as the
 * registry does at activity pause, it dispatches a ViewFocusedChanged event with the elapsed time
 * and the screen name captured at adapt time. It then remembers the text so the same text is not
 * reported twice.
 */
package app.viewadapter;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.events.AppContext;
import app.events.ViewEventInfo;
import app.locale.Stopwatch;
import app.locale.ThrowableUtils;
import app.locale.Timer;
import logging.Logger;
import logging.LoggerFactory;
import app.navigation.ViewStackManager;
import views.ViewUtils;

public class EditTextAdapter extends AbstractViewAdapter {
    public static final Logger LOG = LoggerFactory.getLogger(EditTextAdapter.class);

    public final AppContext recorder;

    public final ViewStackManager viewStackManager;

    public class FocusListener implements View.OnFocusChangeListener {
        public final String context;
        public final View.OnFocusChangeListener delegate;
        /**
         * A single space is treated like empty text, so a field holding only " " never counts as
         * user input.
         */
        public final CharSequence emptyText;
        public CharSequence lastText;
        public final Timer timer;

        public FocusListener(View.OnFocusChangeListener listener, Timer timer, String context, View view) {
            this.emptyText = Editable.Factory.getInstance().newEditable(" ");
            this.delegate = listener;
            this.timer = timer;
            // Timing starts at construction, so a view adapted while already focused is timed from
            // that moment.
            timer.start();
            this.context = context;
            // The baseline is the text present when the view is adapted, so prefilled text alone
            // never triggers an event.
            rememberText(view);
        }

        /**
         * True only when the text is non-empty, is not a single space and differs from the last
         * remembered text; for example, last "abc" and current "abc" gives false.
         */
        public final boolean hasUserText(View view) {
            Editable text = ((EditText) view).getText();
            return (TextUtils.isEmpty(text) || TextUtils.equals(this.emptyText, text) || TextUtils.equals(this.lastText, text)) ? false : true;
        }

        public void sendFocusEvent(View view) {
            if (!hasUserText(view)) {
                return;
            }
            // Remembering the text before dispatch means a later focus loss with unchanged text
            // sends nothing.
            rememberText(view);
            ViewEventInfo viewEventInfo = new ViewEventInfo(view);
            viewEventInfo.putProperty("Focus", Boolean.valueOf(false));
            // The focus time comes from stopping the timer started at the last focus gain.
            viewEventInfo.putProperty("FocusTime", this.timer.stop());
            viewEventInfo.putProperty("Context", this.context);
            EditTextAdapter.this.recorder.dispatchEvent(AppContext.EventType.ViewFocusedChanged, viewEventInfo);
        }

        public final void rememberText(View view) {
            String str = "";
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                str = text != null ? text.toString() : null;
            }
            this.lastText = str;
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            // Guard against re-entrant focus callbacks.
            if (ThrowableUtils.countStackOccurrences(getClass().getName()) > 1) {
                EditTextAdapter.LOG.log('w', "detecting possible recursion call state. aborting...", new Object[0]);
                return;
            }
            if (focused) {
                this.timer.start();
            }
            if (!focused) {
                sendFocusEvent(view);
            }
            EditTextAdapter.LOG.log('d', "view %s has focus %b", ViewUtils.describeView(view), Boolean.valueOf(focused));
            // The original listener is still called after recording, so the app's own focus
            // handling keeps working.
            if (this.delegate != null) {
                this.delegate.onFocusChange(view, focused);
            }
        }
    }

    public EditTextAdapter(AppContext appContext, ViewStackManager viewStackManager) {
        super(EditText.class);
        this.recorder = appContext;
        this.viewStackManager = viewStackManager;
    }

    @Override
    public boolean adapt(View view) {
        if (view == null) {
            return false;
        }
        View.OnFocusChangeListener onFocusChangeListener = view.getOnFocusChangeListener();
        boolean adapted = false;
        boolean hadListener = onFocusChangeListener != null;
        // A view that is already wrapped is left alone, so listeners are not nested twice and each
        // focus period is timed once.
        if (hadListener && (onFocusChangeListener instanceof FocusListener)) {
            LOG.log('d', "edit text wasn't injected as it's already have a viewtrack listener.", new Object[0]);
        } else {
            // The existing listener, possibly null, becomes the delegate, and the top activity
            // name is fixed as the event context at this moment.
            view.setOnFocusChangeListener(new FocusListener(onFocusChangeListener, new Stopwatch(), this.viewStackManager.getTopActivityName(), view));
            LOG.log('d', "editText injected with viewtrack focus listener proxy, edit text had listener : %b", Boolean.valueOf(hadListener));
            adapted = true;
        }
        return adapted;
    }

    @Override
    public boolean notifyFocused(View view) {
        if (view == null) {
            return false;
        }
        View.OnFocusChangeListener onFocusChangeListener = view.getOnFocusChangeListener();
        // This sends only if the text changed since the last report, as sendFocusEvent checks.
        if (onFocusChangeListener instanceof FocusListener) {
            ((FocusListener) onFocusChangeListener).sendFocusEvent(view);
            return true;
        }
        return false;
    }
}
