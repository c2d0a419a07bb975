/*
 * Receives download progress: the bytes done so far and the expected total.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(long downloaded, long total);
}
