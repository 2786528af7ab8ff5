package au.jallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import au.jallemex.app.Utils.ConnectionDetector;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.annca.internal.ui.camera.Camera1Activity;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;
import au.jallemex.app.db.DatabaseHelper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.VoiceRecorder;
import au.jallemex.customer.cropimage.CustomerCropImageActivity;
import au.jallemex.customer.activity.LoginActivity;
import dk.waxing.app.R;
import server.Store;
import server.WebService;

/**
 * Starts the web-service replacement (stubs/server) with a fresh store and points RequestWrapper
 * at it. Port 80 where it can be had: three calls build their URL from SITE with HttpUrl.host(),
 * which takes no port.
 */
public final class TestWebService {

    private TestWebService() {
    }

    /** One server for the whole run, so that the app's internet check (every 4 s) always finds it. */
    private static WebService service;

    public static WebService start() throws IOException {
        if (service != null) {
            service.use(Store.load());
        } else {
            try {
                service = WebService.start(Store.load(), 80);
            } catch (IOException e) {
                service = WebService.start(Store.load(), 0);
            }
        }
        point(service.port() == 80 ? "localhost" : service.site());
        ConnectionDetector.PING_COMMAND = "ping -c 1 127.0.0.1";
        createProviders();
        installPlayServices();
        installCamera();
        installMicrophone();
        installStorage();
        installPlaces();
        // Each test is a fresh install: the app's database helper outlives one test, so empty its tables.
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 0, 0);
        OpenHelperManager.releaseHelper();
        // What a device has: an ANDROID_ID (sent as the uuid), and the network up now that the
        // server is (the internet check, internet.check.host, asks this server from now on).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        MainApplication.isConnected = true;
        // A fresh process: Joda-Time keeps the first zone it reads for the JVM's life, where an app reads
        // the zone that its process starts in (the calendar's days are Joda's, its periods java.util's).
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(java.util.TimeZone.getDefault()));
        return service;
    }

    /**
     * Logs the contractor in on the app's login screen, so that LoginActivity.loginFieldworkerProcess
     * stores the user from the server's answer as on a device (a device in another zone than the
     * company's keeps the company's). The started HelloActivity is taken off the queue, not opened.
     */
    public static User logInContractor(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        MainApplication.isConnected = true;
        login.findViewById(R.id.btn_login).performClick();
        for (int i = 0; i < 40 && shadowOf(login).peekNextStartedActivity() == null; i++) {
            waitForWork(1);
            Dialog zone = ShadowDialog.getLatestDialog();
            View keep = zone == null || !zone.isShowing() ? null : zone.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            if (keep != null) {
                keep.performClick();
            }
        }
        Intent hello = shadowOf(login).getNextStartedActivity();
        if (hello == null || !HelloActivity.class.getName().equals(hello.getComponent().getClassName())) {
            throw new AssertionError("The contractor's login didn't open HelloActivity: " + hello);
        }
        return MainApplication.getLoginUser();
    }

    /** A seeded booking and its first visit moved, as the office moves them, to the given times. */
    public static void moveBooking(int bookingId, java.time.LocalDateTime start, java.time.LocalDateTime end) {
        com.google.gson.JsonObject booking = service.store().find("bookings", "original_booking_id", bookingId);
        for (com.google.gson.JsonObject moved : new com.google.gson.JsonObject[]{booking, booking.getAsJsonArray("merged_multiple_days").get(0).getAsJsonObject()}) {
            moved.addProperty("booking_start", start.format(Store.DATE_TIME));
            moved.addProperty("booking_end", end.format(Store.DATE_TIME));
        }
    }

    /** As the sync stores a booking fetched by id. */
    public static void syncBooking(int bookingId) {
        Booking.saveBookings(RequestWrapper.getDataByID(Utils.DiscussionType.booking, bookingId).getResultAllBookingObject().getBookings());
    }

    /** The map a screen shows (stubs' maps engine keeps it on the map's view). */
    public static CreatorImpl.MapState map(Activity screen) {
        return map(screen.getWindow().getDecorView());
    }

    private static CreatorImpl.MapState map(View view) {
        if (view.getTag() instanceof CreatorImpl.MapState) {
            return (CreatorImpl.MapState) view.getTag();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CreatorImpl.MapState map = map(((ViewGroup) view).getChildAt(i));
            if (map != null) {
                return map;
            }
        }
        return null;
    }

    /**
     * The phone stands at a place: location on and granted to the app, and the location manager's
     * fix there (Play services' fused location gives it on: PlayServicesLocation).
     */
    public static void placePhone(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager device = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(here);
    }

    /** Lets background work land; the app's reachability probe may turn isConnected off meanwhile. */
    public static void waitForWork(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * A device has Google Play services and the Play Store, signed with Google's certificate (the
     * one the client library checks them against); their maps engine is stubs' CreatorImpl, their
     * location service PlayServicesLocation.
     */
    private static void installPlayServices() {
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            certificates.setAccessible(true);
            byte[] google = (byte[]) ObjectWrapper.unwrap(((zzz) ((Object[]) certificates.get(null))[0]).zzd());
            for (String name : new String[]{GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE}) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                info.versionCode = 240915000; // a current release, above what the client libraries ask
                info.signatures = new Signature[]{new Signature(google)};
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
            PlayServicesLocation.install();
        } catch (ReflectiveOperationException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device has a back camera (its pictures: PhoneCamera). */
    private static void installCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** A device has a microphone (its sound: PhoneMicrophone). */
    private static void installMicrophone() {
        ShadowAudioRecord.setSourceProvider(PhoneMicrophone::new);
    }

    /** A device's storage has room: a 64 GB phone with 16 GB free (Robolectric's StatFs finds none). */
    private static void installStorage() {
        int gigabyte = 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 64 * gigabyte, 16 * gigabyte, 16 * gigabyte);
    }

    /** Google's places as a device reaches them: a few of Sydney's and Copenhagen's, for the address search and the geocoder. */
    private static void installPlaces() {
        Places.addPlace(new Place("place-alfred-31", "Customs House", "31 Alfred Street, Sydney NSW 2000, Australia", new LatLng(-33.8612, 151.2108)));
        Places.addPlace(new Place("place-market-5", "Market Street", "5 Market Street, Sydney NSW 2000, Australia", new LatLng(-33.8705, 151.2049)));
        Places.addPlace(new Place("place-church-60", "Church Street Mall", "60 Church Street, Parramatta NSW 2150, Australia", new LatLng(-33.8136, 151.0036)));
        Places.addPlace(new Place("place-vesterbrogade-3", "Tivoli Gardens", "Vesterbrogade 3, 1630 København V, Denmark", new LatLng(55.6737, 12.5681)));
        Places.addPlace(new Place("place-nyhavn-17", "Nyhavn 17", "Nyhavn 17, 1051 København K, Denmark", new LatLng(55.6797, 12.5903)));
    }

    /** Android creates the manifest's content providers when the process starts; Robolectric doesn't. */
    private static void createProviders() {
        try {
            Context app = RuntimeEnvironment.getApplication();
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RequestWrapper derives its paths once, from PROTOCOL and SITE: each is set again here. */
    public static void point(String site) {
        String protocol = "http";
        RequestWrapper.PROTOCOL = protocol;
        RequestWrapper.SITE = site;
        RequestWrapper.PROTOCOL_PATH = String.format("%s://", protocol);
        RequestWrapper.FULL_PATH = String.format("%s://%s/%s/", protocol, site, RequestWrapper.PATH);
        RequestWrapper.FILE_PATH = String.format("%s://%s/", protocol, site);
        RequestWrapper.FULL_PATH_PAYMENT = String.format("%s://%s/%s/", protocol, site, RequestWrapper.PATH_PAYMENT);
        RequestWrapper.FULL_PATH_PAYMENT_PAYPALADD = String.format("%s://%s/%s/%s/", protocol, site, RequestWrapper.PATH_PAYMENT, RequestWrapper.PATH_PAYPALADD);
        RequestWrapper.FULL_PATH_PAYMENT_SQUAREPAY = String.format("%s://%s/%s/%s/", protocol, site, RequestWrapper.PATH_PAYMENT, RequestWrapper.PATH_SQUAREPAY);
        RequestWrapper.FULL_PATH_PAYMENT_TAP = String.format("%s://%s/%s/%s/", protocol, site, RequestWrapper.PATH_PAYMENT, RequestWrapper.PATH_TAP);
        RequestWrapper.FULL_PATH_PAYMENT_CREDITCARD = String.format("%s://%s/%s/%s/", protocol, site, RequestWrapper.PATH_PAYMENT, RequestWrapper.PATH_CREDITCARD);
        RequestWrapper.FULL_PATH_SIGNUP = String.format("%s://%s/%s/", protocol, site, RequestWrapper.SIGNUP);
        RequestWrapper.PHOTO_PATH = String.format("%s://%s/%s/", protocol, site, RequestWrapper.UPLAOD_ATTACHMENT);
        RequestWrapper.PHOTO_PROFILE_PATH = String.format("%s://%s/%s/", protocol, site, RequestWrapper.UPLAOD_PROFILE_ATTACHMENT);
        RequestWrapper.FILE_ATTACHMENT_PATH = String.format("%s://%s/%s/", protocol, site, RequestWrapper.PATH_ATTACHMENT);
    }

    /**
     * A finger's tap on the middle of a view as it shows: the touch goes to the screen's root and reaches
     * whatever clickable view lies there (a view of no size, or hidden, can't be tapped).
     */
    public static void tap(View view) {
        View root = view.getRootView();
        float[] top = topMiddle(view);
        float x = top[0];
        float y = top[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        if (showsOnScreen(view)) {
            root.dispatchTouchEvent(down);
            root.dispatchTouchEvent(up);
        }
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's press and hold on the middle of a view as it shows, for so many seconds, then its lift,
     * as on a hold-to-record mic; the phone's clock keeps up with the world's meanwhile (and runs ahead
     * while its animations play, as Robolectric draws their frames). Answers how long the finger was down
     * by the world's clock: longer on a busy machine, as the time is looked at only between the phone's steps.
     */
    public static long hold(View view, int seconds) throws InterruptedException {
        View root = view.getRootView();
        float[] top = topMiddle(view);
        float x = top[0];
        float y = top[1] + view.getHeight() / 2f;
        boolean reached = showsOnScreen(view);
        long now = android.os.SystemClock.uptimeMillis();
        long down = System.nanoTime();
        if (reached) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        }
        long start = System.nanoTime();
        for (long last = start, at; last - start < seconds * 1_000_000_000L; last = at) {
            Thread.sleep(100);
            at = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(at - last));
        }
        if (reached) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
        long held = (System.nanoTime() - down) / 1_000_000;
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }

    /**
     * A recording made by a press held so many ms, and its length as a screen reads it (m:ss): its sound lasts
     * no longer than the press and more than half of it (the rest is the phone starting its microphone and
     * stopping it, slower on a busy machine), and the screen reads the sound's whole seconds.
     */
    public static void assertRecordedFor(long held, String recording, String length) {
        int sound = PhoneMediaPlayer.lengthOf(recording);
        assertTrue(sound + " ms recorded for a press of " + held + " ms", sound <= held && sound > held / 2);
        assertEquals(sound / 1000, seconds(length));
    }

    /** The seconds a length reads (m:ss). */
    public static int seconds(String length) {
        String[] parts = length.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Android runs the uploads the app starts (UploadImageService); Robolectric only records them. */
    public static void runUploads() {
        Intent upload;
        while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (new android.content.ComponentName(RuntimeEnvironment.getApplication(), au.jallemex.app.service.UploadImageService.class).equals(upload.getComponent())) {
                Robolectric.buildService(au.jallemex.app.service.UploadImageService.class, upload).create().startCommand(0, 1);
            }
        }
    }

    /**
     * A voice message as a customer's chat takes one: held on the mic, played back to its end, sent, and its
     * upload run. Answers the recording's length as the chat read it.
     */
    public static String sendVoiceMessage(Activity chat, VoiceRecorder recorder) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainApplication.isConnected = true;
        long held = hold(chat.findViewById(R.id.txt_mic), 3);
        TextView play = chat.findViewById(R.id.tv_play_test);
        String length = ((TextView) chat.findViewById(R.id.tv_recording_time_text)).getText().toString();
        assertRecordedFor(held, recorder.getRecordingName(), length);
        tap(play);
        assertEquals(chat.getString(R.string.ic_pause), play.getText().toString());
        // It plays to its end: a second of the phone's clock takes two rounds.
        waitForWork(2 * (seconds(length) + 2));
        assertEquals(chat.getString(R.string.ic_play), play.getText().toString());
        MainApplication.isConnected = true;
        tap(chat.findViewById(R.id.ll_upload_audio_container));
        waitForWork(4);
        runUploads();
        waitForWork(8);
        return length;
    }

    /** The sent voice message in a chat's list reads the recording's length and plays. */
    public static void assertSentVoicePlays(Activity chat, ViewGroup list, String length) {
        View sent = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.rl_player_container).isShown()) {
                sent = list.getChildAt(i);
            }
        }
        assertNotNull(sent);
        assertEquals("[tv_timer]", shown(sent, R.id.uploadProgress, R.id.tv_timer).toString());
        assertEquals(length, ((TextView) sent.findViewById(R.id.tv_timer)).getText().toString());
        tap(sent.findViewById(R.id.btnPlay));
        assertEquals(chat.getString(R.string.ic_pause), ((TextView) sent.findViewById(R.id.btnPlay)).getText().toString());
    }

    /** Runs the steps with the uploads' storage out of reach (a file stands where its folder would be), so each upload fails. */
    public static void withUploadsFailing(java.util.concurrent.Callable<?> steps) throws Exception {
        String storage = System.getProperty("amplify.storage.dir");
        File unreachable = File.createTempFile("storage", ".txt");
        System.setProperty("amplify.storage.dir", unreachable.getPath());
        try {
            steps.call();
        } finally {
            if (storage == null) System.clearProperty("amplify.storage.dir"); else System.setProperty("amplify.storage.dir", storage);
            unreachable.delete();
        }
    }

    /** A ten-second voice note from the office on B-1001: a WAV file (16000 bytes a second) in the uploads' folder, under this name. */
    public static void officeVoiceNoteOnB1001(String name) throws IOException {
        File note = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()), name);
        note.getParentFile().mkdirs();
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 160000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 160000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(160000);
        while (wav.hasRemaining()) {
            wav.put((byte) (wav.position() * 7));
        }
        java.nio.file.Files.write(note.toPath(), wav.array());
        service.store().insert("discussions", "discussion_id", server.Json.obj("type", "booking", "item_id", 1001, "booking_id", 1001, "parent_id", 0,
                "user_id", 12, "user_role", "office_user", "user_role_id", 1, "username", "Olivia Office", "user_name", "Olivia Office",
                "user_message", "", "created", service.store().now(), "notify_customer", 0, "visibility", 0, "image_id", 0, "seen_by_ids", "12",
                "is_audio", true, "audio_key", name));
    }

    /** A previous avatar: a white photo that the server serves (from the uploads' folder). */
    public static File previousAvatar() throws IOException {
        File previous = new File(System.getProperty("amplify.storage.dir", new File(System.getProperty("java.io.tmpdir"), "amplify-s3").getPath()),
                "customer-21-previous-avatar.jpg");
        previous.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(previous)) {
            Bitmap white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return previous;
    }

    /**
     * The crop that a photo just taken went to (the screen's next started activity), done: the phone's pictures take
     * the cropped photo as a new one (the first), which the upload reads, and the screen, paused meanwhile, takes the
     * crop's answer.
     */
    public static void cropTheTakenPhoto(ActivityController<? extends Activity> screen) {
        Activity activity = screen.get();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the photo taken went to no crop", crop);
        Uri first = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(first, picture);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(picture.toByteArray()));
        screen.pause();
        CustomerCropImageActivity cropping = Robolectric.buildActivity(CustomerCropImageActivity.class, crop).setup().get();
        tap(cropping.findViewById(R.id.btn_done));
        shadowOf(activity).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
    }

    /** The last message with photos in a customer's chat list shows its two photos drawn, side by side. */
    public static void assertSentPhotosSideBySide(ViewGroup list) throws InterruptedException {
        android.widget.GridView photos = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.GridView grid = list.getChildAt(i).findViewById(R.id.gv_current_user_photo);
            photos = grid.getCount() > 0 ? grid : photos;
        }
        assertEquals("photos laid out", 2, photos.getChildCount());
        View first = photos.getChildAt(0);
        View second = photos.getChildAt(1);
        assertTrue("side by side", first.getTop() == second.getTop() && first.getRight() <= second.getLeft());
        assertDrawsAPhoto((ImageView) first.findViewById(R.id.Notification_Photo));
        assertDrawsAPhoto((ImageView) second.findViewById(R.id.Notification_Photo));
    }

    /** Where on the screen's root the middle of a view's top edge lies. */
    private static float[] topMiddle(View view) {
        int[] at = new int[2];
        int[] rootAt = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().getLocationInWindow(rootAt);
        return new float[]{at[0] - rootAt[0] + view.getWidth() / 2f, at[1] - rootAt[1]};
    }

    /**
     * A finger's pull down a screen's list, from near the top of the view as it shows, far enough
     * for a pull-to-refresh: the touch goes to the screen's root, as tap's does.
     */
    public static void pull(View view) {
        View root = view.getRootView();
        float[] top = topMiddle(view);
        float x = top[0];
        float y = top[1] + 20;
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * step, android.view.MotionEvent.ACTION_MOVE, x, y + 80 * step, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 220, android.view.MotionEvent.ACTION_UP, x, y + 800, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen in front as a phone's window manager keeps it: its window shown and focused. Robolectric
     * leaves every window hidden and unfocused, where a text box's suggestions never drop down.
     */
    public static <T extends Activity> T inFront(ActivityController<T> screen) {
        screen.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return screen.windowFocusChanged(true).get();
    }

    /** A finger's tap on a view, scrolled into sight first as a finger scrolls to it. */
    public static void tapInView(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        tap(view);
    }

    /** The spinners a screen shows, by id: one that has loaded and sends nothing shows none. */
    public static List<String> spinners(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof android.widget.ProgressBar && view.isShown() && ((android.widget.ProgressBar) view).isIndeterminate()) {
            found.add(view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(spinners(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The words that show just before a view among its siblings (its label), or "" where no text shows there. */
    public static String wordsBefore(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) - 1; i >= 0; i--) {
            View before = parent.getChildAt(i);
            if (showsOnScreen(before)) {
                return before instanceof TextView ? ((TextView) before).getText().toString() : "";
            }
        }
        return "";
    }

    /** A "$" shown apart from its figure sits on the figure's line just before it, after the words that say what the figure is. */
    public static void assertMoneyLine(View symbol, View figure) {
        int[] at = new int[2];
        int[] figureAt = new int[2];
        symbol.getLocationInWindow(at);
        figure.getLocationInWindow(figureAt);
        String seen = wordsBefore(symbol) + " | " + ((TextView) symbol).getText() + " at " + at[0] + "," + at[1] + " | " + ((TextView) figure).getText() + " at " + figureAt[0] + "," + figureAt[1];
        assertTrue(seen, showsOnScreen(symbol) && showsOnScreen(figure) && wordsBefore(symbol).matches("(?s).*[A-Za-z].*")
                && at[0] < figureAt[0] && at[1] < figureAt[1] + figure.getHeight() && figureAt[1] < at[1] + symbol.getHeight());
    }

    /** The names of those of the views (by id, under root) that show on the screen: shown and of some size. */
    public static List<String> shown(View root, int... ids) {
        List<String> shown = new ArrayList<>();
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view != null && showsOnScreen(view)) {
                shown.add(root.getResources().getResourceEntryName(id));
            }
        }
        return shown;
    }

    /** Whether words reading text show whole on the screen under root, as it is scrolled now. */
    public static boolean onScreen(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        android.graphics.Rect seen = new android.graphics.Rect();
        for (View view : found) {
            if (showsOnScreen(view) && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first photo of grid (its view imageId) as the screen draws it, once loaded off the main
     * thread, as below.
     */
    public static void assertDrawsAPhoto(View grid, int imageId) throws InterruptedException {
        ImageView image = null;
        for (int i = 0; i < 20 && (image == null || image.getDrawable() == null); i++) {
            waitForWork(1);
            View first = ((ViewGroup) grid).getChildAt(0);
            image = first == null ? null : first.findViewById(imageId);
        }
        assertDrawsAPhoto(image);
    }

    /**
     * A photo's image view (a grid's, a viewer's) as the screen draws it, once loaded off the main
     * thread and faded in: its middle is the photo's, opaque black as the tests' JPEGs are (the
     * camera's, BookingJobTest's), where an image view left blank draws nothing (00000000) or only
     * its background (the full views' black: no photo is read there) and the app's placeholder,
     * default_photo, is grey (ffb0bec5).
     */
    public static void assertDrawsAPhoto(ImageView image) throws InterruptedException {
        String middle = null;
        for (int i = 0; i < 20 && !"ff000000".equals(middle); i++) {
            waitForWork(1);
            Bitmap drawn = Bitmap.createBitmap(Math.max(1, image.getWidth()), Math.max(1, image.getHeight()), Bitmap.Config.ARGB_8888);
            image.draw(new Canvas(drawn));
            middle = image.getDrawable() == null ? "no photo" : String.format("%08x", drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        }
        assertEquals("the photo's middle, drawn", "ff000000", middle);
    }

    /** A view shows on the screen when it and its parents are shown and it has some size. */
    private static boolean showsOnScreen(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * A tap on screen's Facebook button starts the Facebook app's sign-in screen for a result, which
     * answers the user who signed in there.
     */
    public static void signInWithFacebook(Activity screen, View button, String id, String firstName, String lastName, String email) {
        MainApplication.isConnected = true;
        tap(button);
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        org.junit.Assert.assertNotNull(signIn);
        assertEquals(com.facebook.login.widget.LoginButton.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", id)
                .putExtra("first_name", firstName).putExtra("last_name", lastName).putExtra("email", email));
    }

    /**
     * The app's camera, as screen opened it: the shutter (the middle of its gallery, shutter and
     * quality buttons), OK on the preview where it shows one, and the photo handed back to screen.
     */
    public static void takePhoto(Activity screen, Intent open) {
        Camera1Activity camera = Robolectric.buildActivity(Camera1Activity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        tap(((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(1)).getChildAt(1));
        Intent review = shadowOf(camera).getNextStartedActivity();
        // The customer's camera answers with no preview.
        if (review != null) {
            PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, review).setup().get();
            tap(rowWithText(preview.getWindow().getDecorView(), preview.getString(android.R.string.ok)));
            shadowOf(camera).receiveResult(review, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        }
        shadowOf(screen).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** A photo taken with a chat's camera (tca_camera): the camera covers the chat, then hands back to it, as on a phone. */
    public static void takePhotoInTheChat(ActivityController<? extends Activity> chat) {
        tap(chat.get().findViewById(R.id.tca_camera));
        Intent open = shadowOf(chat.get()).getNextStartedActivity();
        assertNotNull("the camera didn't open", open);
        chat.pause().stop();
        takePhoto(chat.get(), open);
        chat.restart().resume();
    }

    /** The list row (the clickable view) holding a text view that reads text. */
    public static View rowWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
