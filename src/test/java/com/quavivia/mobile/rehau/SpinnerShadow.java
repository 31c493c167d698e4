/*
 * Makes a Robolectric AbsSpinner's setSelection(int) run the framework's own method instead of
 * ShadowAbsSpinner's, for every test whose configuration registers this shadow. The real method
 * moves the selection at once and leaves the listener call to the next layout pass, where it is
 * only made if the selected item changed.
 */
package com.quavivia.mobile.rehau;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner tells its listener of every setSelection, even of the item already
 * selected; Android tells it only of a change. The action bar's list navigation relies on that.
 */
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAbsSpinner {
    /**
     * Robolectric injects the spinner this shadow stands behind; the reflector call needs it as
     * its target.
     */
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // as on Android: the selection moves now, the listener hears of a change at the next layout
        // (Robolectric's own call tells it at once without moving it, so a listener that selects
        // again recursed without end)
        reflector(Spinner.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Spinner {
        @Direct
        void setSelection(int position);
    }
}
