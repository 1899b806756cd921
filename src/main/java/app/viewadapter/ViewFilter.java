/*
 * A single yes-or-no test on a view.
 */
package app.viewadapter;

import android.view.View;

public interface ViewFilter {
    boolean accepts(View view);
}
