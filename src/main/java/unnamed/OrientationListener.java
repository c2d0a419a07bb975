/*
 * Turns platform orientation events into callback answers: each reported angle goes to the
 * callback as a success result. The listener reports only between enable and disable.
 */
package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

/** Hands each orientation angle the device reports to the caller's callback. */
public final class OrientationListener extends OrientationEventListener {
    private final ResultCallback callback;

    public OrientationListener(Context context, ResultCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.callback.success(orientation);
    }
}
