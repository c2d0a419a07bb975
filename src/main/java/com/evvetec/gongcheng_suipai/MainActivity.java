/*
 * Supports a field-photo app with location, download, gallery and update-APK helpers. Geocoder
 * Address values become a map of trimmed fields or a single display string. A file can be
 * downloaded over HTTP with redirects handled by hand and throttled progress reports, and an image
 * can be copied into the public DCIM/Camera folder, using MediaStore from Android 10 on.
 * pickUpdateApk stores a callback that onActivityResult consumes once and then passes, with the
 * chosen Uri, to DispatchRunnable on the shared executor. onDestroy disables the
 * OrientationListener and shuts the executor down.
 */
package com.evvetec.gongcheng_suipai;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ArrayHelpers;
import unnamed.BaseActivity;
import unnamed.CollectionHelpers;
import unnamed.DispatchRunnable;
import unnamed.MapHelpers;
import unnamed.NamedValue;
import unnamed.OrientationListener;
import unnamed.ProgressListener;
import unnamed.ResultCallback;
import unnamed.StreamHelpers;
import unnamed.StringHelpers;

public final class MainActivity extends BaseActivity {
    public static final int STABLE = 0;
    /**
     * Request code that onActivityResult checks to recognise the APK picker result. Any other code
     * goes to the superclass.
     */
    private static final int REQUEST_PICK_UPDATE_APK = 4091;
    public OrientationListener orientationListener;
    /**
     * Holds at most one waiting callback. Calling pickUpdateApk again before a result arrives
     * overwrites the earlier callback, and that callback is never answered.
     */
    public ResultCallback pendingCallback;
    /**
     * The cached pool creates threads on demand for background work started from onActivityResult.
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null for a null address, or when all seven trimmed values are null or empty.
     * Otherwise it returns the whole map, including any null or empty entries.
     */
    public static Map<String, String> addressToMap(Address address) {
        if (address == null) {
            return null;
        }
        String adminArea = address.getAdminArea();
        String locality = address.getLocality();
        String subLocality = address.getSubLocality();
        String thoroughfare = address.getThoroughfare();
        String subThoroughfare = address.getSubThoroughfare();
        String featureName = address.getFeatureName();
        // Only the first address line, index 0, is read.
        String addressLine = address.getAddressLine(0);
        Map<String, String> map = MapHelpers.mapOfPairs(
                new NamedValue("adminArea", adminArea != null ? StringHelpers.trim(adminArea).toString() : null),
                new NamedValue("locality", locality != null ? StringHelpers.trim(locality).toString() : null),
                new NamedValue("subLocality", subLocality != null ? StringHelpers.trim(subLocality).toString() : null),
                new NamedValue("thoroughfare", thoroughfare != null ? StringHelpers.trim(thoroughfare).toString() : null),
                new NamedValue("subThoroughfare", subThoroughfare != null ? StringHelpers.trim(subThoroughfare).toString() : null),
                new NamedValue("featureName", featureName != null ? StringHelpers.trim(featureName).toString() : null),
                new NamedValue("addressLine", addressLine != null ? StringHelpers.trim(addressLine).toString() : null));
        // Only return the map if at least one field has content
        for (String value : map.values()) {
            if (value != null && value.length() != 0) {
                return map;
            }
        }
        return null;
    }

    /**
     * The listener must be non-null, because it is called without a check as soon as bytes arrive.
     * Network, HTTP and file errors escape as exceptions.
     */
    public static void downloadFile(String url, String destPath, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        String currentUrl = url;
        int redirects = 0;
        try {
            // Redirects are followed manually so that cross-protocol redirects also work
            while (true) {
                // The check runs before each request, so a chain of seven redirects ending in 200
                // succeeds, while an eighth redirect response throws before a ninth request is
                // opened.
                if (redirects >= 8) {
                    throw new IllegalStateException("Too many redirects");
                }
                // Releases the previous hop's connection before opening the next one. The finally
                // block closes the last one.
                if (connection != null) {
                    connection.disconnect();
                }
                connection = (HttpURLConnection) new URL(currentUrl).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "gongcheng-suipai-android");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IllegalStateException("Redirect missing Location header");
                    }
                    currentUrl = new URL(new URL(currentUrl), location).toString();
                    redirects++;
                    continue;
                }
                // Any status other than 200, including 204 or 206, fails the download.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + responseCode);
                }
                // This is -1 when the server sends no length. In that case the completion clause
                // below never fires, and the listener receives -1 as the total.
                long total = connection.getContentLengthLong();
                File file = new File(destPath);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    // The mkdirs result is ignored. If the directory cannot be made, the
                    // FileOutputStream below fails instead.
                    parentFile.mkdirs();
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long downloaded = 0L;
                    long lastReport = 0L;
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        downloaded += read;
                        long now = System.currentTimeMillis();
                        // Throttle progress reports, but always report completion
                        if (now - lastReport >= 120L || (total > 0L && downloaded >= total)) {
                            listener.onProgress(downloaded, total);
                            lastReport = now;
                        }
                    }
                    output.flush();
                }
                // Leaves the redirect loop after a 200 body has been written in full. The finally
                // block still disconnects.
                return;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prefers the trimmed first address line. Otherwise it builds the string from five fields,
     * which excludes subThoroughfare. It returns null when nothing non-empty remains.
     */
    public static String formatAddress(Address address) {
        if (address == null) {
            return null;
        }
        String addressLine = address.getAddressLine(0);
        String line = addressLine != null ? StringHelpers.trim(addressLine).toString() : null;
        if (line != null && line.length() != 0) {
            return line;
        }
        // Null fields are dropped here, and blank ones are dropped after trimming below.
        ArrayList<String> parts = ArrayHelpers.filterNotNull(new String[]{address.getAdminArea(), address.getLocality(),
                address.getSubLocality(), address.getThoroughfare(), address.getFeatureName()});
        ArrayList<String> trimmedParts = new ArrayList<>(parts.size());
        for (String part : parts) {
            trimmedParts.add(StringHelpers.trim(part).toString());
        }
        ArrayList<String> nonEmptyParts = new ArrayList<>();
        for (String part : trimmedParts) {
            if (part.length() > 0) {
                nonEmptyParts.add(part);
            }
        }
        // Passing through a set removes repeats, such as an admin area and a locality with the
        // same name.
        List<String> distinctParts = CollectionHelpers.toList(CollectionHelpers.toMutableSet(nonEmptyParts));
        if (!distinctParts.isEmpty()) {
            // Parts are joined with no separator. For example, "Shanghai" and "Nanjing Road"
            // become one string with no space between them.
            return String.join("", distinctParts);
        }
        return null;
    }

    /**
     * The source file is only read, never changed. The method returns false when the source is
     * missing or MediaStore gives no Uri or stream. Copy failures propagate as exceptions.
     */
    public final boolean saveImageToGallery(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean isPng;
        // A read error or a file shorter than four bytes counts as not PNG. The file name then
        // gets a second chance below.
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[4];
            // PNG signature: 0x89 'P' 'N' 'G'
            isPng = input.read(header) == 4 && header[0] == (byte) 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G';
        } catch (Exception e) {
            isPng = false;
        }
        if (!isPng) {
            // Anything not detected as PNG by signature or by a ".png" name is labelled as JPEG
            // with a .jpg name.
            isPng = file.getName().toLowerCase(Locale.US).endsWith(".png");
        }
        String extension = isPng ? "png" : "jpg";
        String mimeType = isPng ? "image/png" : "image/jpeg";
        // The millisecond timestamp keeps names from colliding when saves happen within the same
        // second.
        String displayName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
        // Before Android 10 (Q), the copy is written straight into public DCIM/Camera and then
        // handed to the media scanner so it is indexed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!cameraDir.exists()) {
                cameraDir.mkdirs();
            }
            File target = new File(cameraDir, displayName);
            try (FileInputStream input = new FileInputStream(file);
                 FileOutputStream output = new FileOutputStream(target)) {
                StreamHelpers.copy(input, output, 16384);
                output.flush();
            }
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{target.getAbsolutePath()},
                    new String[]{mimeType}, null);
            return true;
        }
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        // The pending flag hides the new row from other apps until the copy is complete and the
        // flag is cleared below.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri == null) {
            return false;
        }
        OutputStream imageOutput;
        try {
            imageOutput = contentResolver.openOutputStream(imageUri);
            if (imageOutput == null) {
                // Deletes the inserted row so no empty pending entry is left behind.
                contentResolver.delete(imageUri, null, null);
                return false;
            }
        } catch (Exception e) {
            contentResolver.delete(imageUri, null, null);
            throw e;
        }
        try {
            try (OutputStream output = imageOutput) {
                try (FileInputStream input = new FileInputStream(file)) {
                    StreamHelpers.copy(input, output, 16384);
                }
                output.flush();
            }
            ContentValues doneValues = new ContentValues();
            doneValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(imageUri, doneValues, null, null);
            return true;
        } catch (Exception e) {
            // If the copy or the update fails, the row is removed and the original exception is
            // rethrown.
            contentResolver.delete(imageUri, null, null);
            throw e;
        }
    }

    /** Starts the system picker for an update APK; onActivityResult answers the callback once. */
    public final void pickUpdateApk(ResultCallback callback) {
        // Stored for onActivityResult. Any callback already waiting is replaced without being
        // answered.
        this.pendingCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to Android package archives.
        intent.setType("application/vnd.android.package-archive");
        startActivityForResult(intent, REQUEST_PICK_UPDATE_APK);
    }

    /** Hands each orientation angle to the callback until onDestroy. */
    public final void startOrientationListener(ResultCallback callback) {
        // The new listener is kept so onDestroy can disable it.
        OrientationListener listener = new OrientationListener(this, callback);
        listener.enable();
        this.orientationListener = listener;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the APK picker request is handled here.
        if (requestCode == REQUEST_PICK_UPDATE_APK) {
            ResultCallback callback = this.pendingCallback;
            // The field is cleared before the result is reported, so the same callback cannot be
            // answered twice.
            this.pendingCallback = null;
            if (callback == null) {
                return;
            }
            // A cancel or a missing Uri reports success with null rather than an error.
            if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
                callback.success(null);
                return;
            }
            Uri data = intent.getData();
            // The picked Uri is handled on a background thread through DispatchRunnable rather
            // than on the main thread.
            this.executor.execute(new DispatchRunnable(this, data, callback, 16));
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onDestroy() {
        // Disables the listener so it stops calling its callback after the activity is destroyed.
        if (this.orientationListener != null) {
            this.orientationListener.disable();
        }
        this.orientationListener = null;
        // After shutdown, tasks already submitted still run, but the executor accepts no new ones.
        this.executor.shutdown();
        super.onDestroy();
    }
}
