/*
 * Exercises MainActivity under Robolectric: teardown, address mapping and formatting, HTTP
 * download with redirects, saving images to the media store, picking an update APK, and
 * orientation reporting. Answers is a recording ResultCallback that collects the asynchronous
 * answers. Work the executor posts back to the main thread runs only when awaitAnswers idles the
 * main looper. Each test builds its own activity, and files live in a temporary folder that the
 * rule removes after each test.
 */
package com.evvetec.gongcheng_suipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import unnamed.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Records every answer; an error is kept as "error:" and its code. */
    static final class Answers implements ResultCallback {
        /**
         * Answers are kept in arrival order, so tests check them by index.
         */
        final List<Object> got = new ArrayList<>();

        public void success(Object result) {
            got.add(result);
        }

        public void error(String code, String message) {
            // The message is dropped, so the asserts never depend on exception text.
            got.add("error:" + code);
        }
    }

    @Test
    public void launches() {
        // setup drives the activity through create, start and resume before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // Destroy must shut down the activity's executor. A live executor after teardown fails the
        // next assert.
        controller.destroy();
        assertTrue(activity.executor.isShutdown());
    }

    @Test
    public void addressToMapTrimsAndDropsBlankAddresses() {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(" Zhejiang ");
        // The leading full-width space here and the trailing tab below must both be trimmed away.
        address.setLocality("\u3000Hangzhou");
        address.setThoroughfare("Wensan Rd\t");
        address.setAddressLine(0, " 1 Wensan Rd ");
        Map<String, String> map = MainActivity.addressToMap(address);
        // Every key is present, in a fixed order, even when its part is unset. An unset part gets
        // a null value.
        assertEquals("[adminArea, locality, subLocality, thoroughfare, subThoroughfare, featureName, addressLine]",
                map.keySet().toString());
        assertEquals("[Zhejiang, Hangzhou, null, Wensan Rd, null, null, 1 Wensan Rd]", map.values().toString());

        Address blank = new Address(Locale.CHINA);
        // An address whose only part is blank maps to null instead of a map of nulls.
        blank.setLocality(" \u3000");
        assertNull(MainActivity.addressToMap(blank));
    }

    @Test
    public void formatAddressPrefersTheLineElseJoinsDistinctParts() {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(" Zhejiang");
        address.setLocality("Hangzhou ");
        address.setSubLocality(" ");
        address.setThoroughfare("Hangzhou");
        address.setSubThoroughfare("12");
        address.setFeatureName("Park");
        // With no address line, the trimmed parts are joined with no separator. The blank
        // sub-locality is skipped, and the repeated Hangzhou appears only once.
        assertEquals("ZhejiangHangzhouPark", MainActivity.formatAddress(address));
        address.setAddressLine(0, " Line 1 ");
        // Once an address line exists it wins outright, trimmed.
        assertEquals("Line 1", MainActivity.formatAddress(address));
        // An address with nothing set gives null, not an empty string.
        assertNull(MainActivity.formatAddress(new Address(Locale.CHINA)));
    }

    @Test
    public void downloadFileFollowsRedirectsAndReportsErrors() throws Exception {
        byte[] body = new byte[40000];
        // The nonzero final byte means an all-zero file of the right length still fails the
        // compare.
        body[39999] = 7;
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/file")) {
                // The last progress report expects this length, 40000, as its total.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.equals("/loop")) {
                // /loop redirects to itself, so only the redirect limit can end the chain.
                exchange.getResponseHeaders().set("Location", "/loop");
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", "/file");
                exchange.sendResponseHeaders(301, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing completes each exchange, the body-less redirects and 404 included.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The parent folders don't exist yet, so downloadFile must create them.
            File dest = new File(temp.getRoot(), "new/dir/file.bin");
            List<long[]> reports = new ArrayList<>();
            // The download starts at /old, so the 301 to /file must be followed before the body
            // arrives.
            MainActivity.downloadFile(base + "/old", dest.getPath(), (done, total) -> reports.add(new long[]{done, total}));
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
            // Only the final report is checked: 40000 bytes done of 40000.
            assertArrayEquals(new long[]{40000, 40000}, reports.get(reports.size() - 1));
            // A null listener is accepted. A non-success status fails with the status code in the
            // message.
            assertEquals("HTTP 404", assertThrows(IllegalStateException.class,
                    () -> MainActivity.downloadFile(base + "/none", dest.getPath(), null)).getMessage());
            assertEquals("Too many redirects", assertThrows(IllegalStateException.class,
                    () -> MainActivity.downloadFile(base + "/loop", dest.getPath(), null)).getMessage());
        } finally {
            // The server is stopped in finally, so a failed assert doesn't leave it bound.
            server.stop(0);
        }
    }

    @Test
    public void saveImageToGallerySniffsPngIntoMediaStore() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file name ends in .jpg while the asserts expect PNG, so the type must come from
        // these bytes, not from the extension.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};
        File file = temp.newFile("photo.jpg");
        Files.write(file.toPath(), png);
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver holds no real storage, so the bytes written to the row the insert is
        // expected to yield are captured in written.
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(resolver).registerOutputStream(row, written);

        assertTrue(activity.saveImageToGallery(file.getPath()));
        assertArrayEquals(png, written.toByteArray());
        // The first insert must carry the detected type, the camera folder and the generated
        // display name.
        ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", inserted.get("mime_type"));
        assertEquals("DCIM/Camera", inserted.get("relative_path"));
        // The name has this shape: IMG_, eight digits, six digits and three digits, then the
        // detected extension.
        assertTrue(inserted.getAsString("_display_name").matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.png"));
        // A later update clears the pending flag once the bytes are written.
        assertEquals(0, shadowOf(resolver).getUpdateStatements().get(0).getContentValues().get("is_pending"));

        // A missing source returns false instead of throwing.
        assertFalse(activity.saveImageToGallery(new File(temp.getRoot(), "missing.png").getPath()));
    }

    @Test
    public void pickUpdateApkAnswersWithACopyOrCancelOrError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = temp.newFile("app.apk");
        // The copy is compared byte for byte with this file's content.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        Answers answers = new Answers();

        // Launches the picker. Its result comes back through receiveResult below, and the request
        // code must be 4091.
        activity.pickUpdateApk(answers);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4091, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("application/vnd.android.package-archive", pick.intent.getType());
        // An OK result with a file URI starts the copy on the executor, so the answer arrives only
        // during awaitAnswers.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        awaitAnswers(answers, 1);
        // The answer is the cache file's path, and that file's bytes must match the source.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File((String) answers.got.get(0)).toPath()));

        activity.pickUpdateApk(answers);
        // A cancel answers at once with a null success.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        activity.pickUpdateApk(answers);
        // A URI for a file that doesn't exist makes the copy fail, and that failure is answered as
        // COPY_FAILED.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(temp.getRoot(), "gone.apk"))));
        // Waiting for three answers covers the asynchronous error. The cancel's null comes before
        // it, at index 1.
        awaitAnswers(answers, 3);
        assertNull(answers.got.get(1));
        assertEquals("error:COPY_FAILED", answers.got.get(2));
    }

    /** Runs what the executor posted to the main thread until n answers have come, or five seconds pass. */
    private static void awaitAnswers(Answers answers, int n) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds. On timeout the loop returns silently and
        // leaves the asserts after it to fail.
        for (int i = 0; i < 500 && answers.got.size() < n; i++) {
            Thread.sleep(10);
            // Tasks posted to the paused main looper run only when it is idled, so without this
            // the answers would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void orientationListenerReportsAnglesUntilDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The listener looks up the default accelerometer, so the sensor must be added before
        // startOrientationListener.
        sensors.addSensor(accelerometer);
        Answers answers = new Answers();

        activity.startOrientationListener(answers);
        // Gravity along x, then along y: the expected angles are 270 and 0, in that order.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals(List.of(270, 0), answers.got);

        controller.destroy();
        // Destroy must unregister the sensor listener and shut down the executor.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(activity.executor.isShutdown());
    }
}
