/*
 * The contract each adapter fulfils: class check, per-view adaptation and focus flush.
 */
package app.viewadapter;

import android.view.View;

public interface ViewAdapter {
    boolean adapt(View view);

    boolean notifyFocused(View view);

    boolean supports(Class cls);
}
