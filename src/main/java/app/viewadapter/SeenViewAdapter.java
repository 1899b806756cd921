/*
 * Records views by hash code: adapt returns true only the first time a given hash code is seen,
 * while supports rejects every class and notifyFocused does nothing.
 */
package app.viewadapter;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class SeenViewAdapter implements ViewAdapter {
    public Set seenHashes = new HashSet();

    @Override
    public boolean supports(Class cls) {
        return false;
    }

    @Override
    public boolean adapt(View view) {
        return this.seenHashes.add(view.hashCode());
    }

    @Override
    public boolean notifyFocused(View view) {
        return false;
    }
}
