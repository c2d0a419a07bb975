/*
 * Runs a background job chosen by its id, and answers the callback through the activity's main
 * handler, so results reach the caller on the main thread. The APK job streams the picked content
 * into the cache folder and answers either with the file's path or with COPY_FAILED.
 */
package unnamed;

import android.net.Uri;

import com.evvetec.gongcheng_suipai.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The work MainActivity hands to its executor; id 16 copies a picked update APK into the cache folder. */
public final class DispatchRunnable implements Runnable {
    private final MainActivity activity;
    private final Uri uri;
    private final ResultCallback callback;
    private final int id;

    public DispatchRunnable(MainActivity activity, Uri uri, ResultCallback callback, int id) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        switch (this.id) {
            case 16:
                // The name is fixed, so each copy overwrites the previous one.
                File file = new File(this.activity.getCacheDir(), "update.apk");
                try (InputStream input = this.activity.getContentResolver().openInputStream(this.uri);
                     FileOutputStream output = new FileOutputStream(file)) {
                    StreamHelpers.copy(input, output, 16384);
                } catch (Exception e) {
                    // Any failure, such as a missing source, answers COPY_FAILED with the
                    // exception text. The return skips the success.
                    this.activity.mainHandler.post(() -> this.callback.error("COPY_FAILED", e.toString()));
                    return;
                }
                // This runs after the try block, so both streams are already closed when the path
                // is posted.
                this.activity.mainHandler.post(() -> this.callback.success(file.getAbsolutePath()));
                break;
        }
    }
}
