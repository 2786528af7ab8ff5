/*
 * Follows a new profile photo from the image picker through cropping to UploadImageService, then
 * checks that the server account's avatar names a non-empty stored file. The test answers the
 * picker and crop activities itself with the URI of a small JPEG and runs the upload service from
 * the captured intent; idle lets the upload and the calls after it finish. setUp signs in, clears
 * the cached profile response and stores the profile data, so the profile screen has content to
 * show.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.camera.CropImageActivity;
import au.jallemex.app.db.table.User;
import au.jallemex.app.singleton.ProfileSignelton;
import server.Json;
import server.WebService;

/** S3: the contractor's new profile photo goes up through the S3 stand-in, then to upload-contractor-photo. */
@RunWith(RobolectricTestRunner.class)
public class UploadImageServiceTest {

    private static final String EMAIL = "sam.fieldworker@sparkle.example";
    private static final String PASSWORD = "Sam12345";

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ProfileSignelton.INSTANCE.setProfileResponse(null);
        TestWebService.logInContractor(EMAIL, PASSWORD);
        HelloActivity.saveProfileData();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            MainApplication.isConnected = true;
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void aNewProfilePhotoIsStoredAndSavedAsTheAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "picked.jpg");
        // A 64 by 48 JPEG written to the cache gives the picker result a real file to read.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = Uri.fromFile(photo);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.iv_profile_image).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Hands the picker's result back to the activity, which then launches CropImageActivity.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop result returns the same file, so the upload reads the original picture.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picked));

        Intent upload = shadowOf(app).getNextStartedService();
        // Play services may have started its own sign-in service first, by action alone.
        while (upload != null && upload.getComponent() == null) {
            upload = shadowOf(app).getNextStartedService();
        }
        assertNotNull("no upload service started", upload);
        assertEquals(UploadImageService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records started services, so the upload service is created and started
        // by hand from the recorded intent.
        Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
        idle();

        String avatar = Json.str(service.store().accounts(EMAIL).get(0).record, "avatar");
        assertNotNull(avatar);
        assertTrue(avatar, avatar.startsWith(Constants.USER_ATTACHMENT));
        // The stored file sits under the amplify.storage.dir property, or an amplify-s3 folder in
        // the temp directory when that is unset, joined with the avatar key; a length above zero
        // shows the bytes were written.
        File stored = Paths.get(System.getProperty("amplify.storage.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "amplify-s3").toString()), avatar).toFile();
        assertTrue(stored.getPath(), stored.length() > 0);
    }
}
