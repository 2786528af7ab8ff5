/*
 * Reads every option from the starting intent once in onCreate, builds the layout in code, then
 * asks the subclass for a camera controller, handing it this activity both as the view it reports
 * to and as the source of its settings. The controller reports back through updateCameraPreview,
 * onPhotoTaken and onCameraError. Each resume restarts the controller and reloads the gallery
 * strip, and each pause stops the controller. The question id and position are only carried
 * through: they go out with every result and on every screen this one starts.
 */
package au.jallemex.app.annca.internal.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.GalleryRecyclerViewAdapter2;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.ui.model.PhotoQualityOption;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;
import au.jallemex.app.annca.internal.utils.CameraHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen: the live preview, a strip of the latest gallery photos, and buttons to take a
 * photo, pick from the gallery and choose the photo size. The options come from the extras Annca
 * puts on the intent. A photo taken goes back to the caller as "file_path_arg": straight away for
 * the profile and customer flows (the caller crops it) and when no preview is asked for, else
 * after PreviewActivity (request 1001) confirms it.
 */
public abstract class BaseAnncaActivity<CameraId> extends BaseActivity implements CameraView, ConfigurationProvider {

    /**
     * Request code used when starting PreviewActivity, so its result can be told apart from the
     * gallery picker's.
     */
    private static final int REQUEST_PREVIEW_CODE = 1001;
    /**
     * Most photos the gallery strip shows; reading stops once this many existing files are found.
     */
    private static final int GALLERY_SIZE = 30;

    /**
     * Set once in onCreate; the lifecycle methods and all three buttons go through it.
     */
    private CameraController<CameraId> cameraController;

    private FrameLayout previewContainer;
    private RecyclerView galleryView;

    /**
     * Read from the intent in onCreate. mediaQuality is -1 when no extra is given and is the only
     * one changed later, by the size dialog; selectedImagesSize and the question id and position
     * are only passed on.
     */
    private int mediaAction;
    private int mediaResultBehaviour;
    private int mediaQuality;
    private int cameraFace;
    private int flashMode;
    private long videoFileSize;
    private int minimumVideoDuration;
    private String outputPath;
    private boolean isFromCustomer;
    private boolean isFromProfile;
    private int selectedImagesSize;
    private int questionsId;
    private int questionsPosition;

    /**
     * Called once from onCreate, after the layout exists; the subclass gets this activity for both
     * arguments.
     */
    public abstract CameraController<CameraId> createCameraController(CameraView cameraView, ConfigurationProvider configurationProvider);

    protected abstract CharSequence[] getVideoQualityOptions();

    /**
     * Entries the size dialog lists; each must be a PhotoQualityOption, since the dialog casts
     * them back to read their quality.
     */
    protected abstract CharSequence[] getPhotoQualityOptions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A missing extra falls back to the photo action, preview behaviour, rear camera and auto
        // flash.
        Intent intent = getIntent();
        mediaAction = intent.getIntExtra("io.memfis19.annca.media_action", AnncaConfiguration.MEDIA_ACTION_PHOTO);
        mediaResultBehaviour = intent.getIntExtra("io.memfis19.annca.media_result_behaviour", AnncaConfiguration.MEDIA_RESULT_BEHAVIOUR_PREVIEW);
        mediaQuality = intent.getIntExtra("io.memfis19.annca.camera_media_quality", -1);
        cameraFace = intent.getIntExtra("io.memfis19.annca.camera_face", AnncaConfiguration.CAMERA_FACE_REAR);
        flashMode = intent.getIntExtra("io.memfis19.annca.camera_flash_mode", AnncaConfiguration.FLASH_MODE_AUTO);
        videoFileSize = intent.getLongExtra("io.memfis19.annca.camera_video_file_size", -1);
        minimumVideoDuration = intent.getIntExtra("io.memfis19.annca.minimum.video_duration", -1);
        outputPath = intent.getStringExtra("io.memfis19.annca.camera_video_file_path");
        isFromCustomer = intent.getBooleanExtra("isFromCustomer", false);
        isFromProfile = intent.getBooleanExtra("isFromProfile", false);
        selectedImagesSize = intent.getIntExtra("selectedImagesSize", 0);
        questionsId = intent.getIntExtra("QuestionsId", 0);
        questionsPosition = intent.getIntExtra("QuestionsPosition", -1);

        // The layout must exist before the controller is made: createContentView sets
        // previewContainer, which updateCameraPreview fills, so a controller that shows its
        // preview while being created would otherwise find no container.
        setContentView(createContentView());

        cameraController = createCameraController(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera on every resume, then rereads the gallery so photos added while the
        // screen was away show up.
        cameraController.onResume();
        loadGallery();
    }

    @Override
    protected void onPause() {
        // The controller is stopped before the base class's own pause handling runs.
        cameraController.onPause();
        super.onPause();
    }

    public CameraController<CameraId> getCameraController() {
        return cameraController;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void updateCameraPreview(View preview) {
        // Clears any earlier preview first, so a controller that reopens the camera, as the size
        // dialog makes it do, never stacks two previews.
        previewContainer.removeAllViews();
        previewContainer.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onPhotoTaken(File photo) {
        // The profile and customer flows return at once whatever the behaviour extra says; only
        // with both flags false and the preview behaviour does the photo go to PreviewActivity.
        if (isFromProfile || isFromCustomer || mediaResultBehaviour != AnncaConfiguration.MEDIA_RESULT_BEHAVIOUR_PREVIEW) {
            Intent result = new Intent();
            // file_path_arg is the key PreviewActivity returns the path under too, so the caller
            // reads both kinds of result the same way.
            result.putExtra("file_path_arg", photo.getAbsolutePath())
                    .putExtra("QuestionsId", questionsId)
                    .putExtra("QuestionsPosition", questionsPosition);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            // This activity stays open under the preview; the answer comes back with
            // REQUEST_PREVIEW_CODE.
            Intent preview = PreviewActivity.newIntent(this, mediaAction, photo.getAbsolutePath());
            preview.putExtra("QuestionsId", questionsId);
            preview.putExtra("QuestionsPosition", questionsPosition);
            startActivityForResult(preview, REQUEST_PREVIEW_CODE);
        }
    }

    @Override
    public void onCameraError() {
        // Only tells the user; the screen stays open.
        Toast.makeText(this, R.string.cant_open_camera, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getMediaQuality() {
        // Reflects the latest choice in the size dialog, not just the intent extra.
        return mediaQuality;
    }

    @Override
    public int getCameraFace() {
        return cameraFace;
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public String getOutputPath() {
        // Null when the intent carries no path.
        return outputPath;
    }

    public long getVideoFileSize() {
        return videoFileSize;
    }

    public int getMinimumVideoDuration() {
        return minimumVideoDuration;
    }

    private View createContentView() {
        // The preview fills the whole black frame; the gallery strip and button row sit in a panel
        // pinned to the bottom, drawn over the preview.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewContainer = new FrameLayout(this);
        root.addView(previewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);

        galleryView = new RecyclerView(this);
        galleryView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottom.addView(galleryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);

        ImageButton gallery = new ImageButton(this);
        gallery.setImageResource(android.R.drawable.ic_menu_gallery);
        gallery.setBackgroundColor(Color.TRANSPARENT);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the picker the count already selected and the question id and position;
                // its result arrives under the picker's own request code.
                Intent intent = new Intent(BaseAnncaActivity.this, MultiPhotoSelectActivity.class);
                intent.putExtra("selectedImagesSize", selectedImagesSize);
                intent.putExtra("QuestionsId", questionsId);
                intent.putExtra("QuestionsPosition", questionsPosition);
                startActivityForResult(intent, MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY);
            }
        });

        ImageButton capture = new ImageButton(this);
        capture.setImageResource(android.R.drawable.ic_menu_camera);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back through onPhotoTaken or onCameraError.
                cameraController.takePhoto();
            }
        });

        ImageButton quality = new ImageButton(this);
        quality.setImageResource(android.R.drawable.ic_menu_preferences);
        quality.setBackgroundColor(Color.TRANSPARENT);
        quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoQualityDialog();
            }
        });

        // Width 0 with weight 1 gives each of the three buttons an equal third of the row.
        buttons.addView(gallery, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(capture, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(quality, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    /**
     * Lists the photo sizes; the one chosen is used from the next photo on, by opening the camera
     * again with it.
     */
    private void showPhotoQualityDialog() {
        final CharSequence[] options = getPhotoQualityOptions();
        // -1 leaves no entry marked, as when mediaQuality is still -1 because no quality extra was
        // given; if two entries share the current quality, the later one is marked.
        int checked = -1;
        for (int i = 0; i < options.length; i++) {
            if (((PhotoQualityOption) options[i]).getMediaQuality() == mediaQuality) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before restarting the controller, so getMediaQuality already
                        // returns the new value when the camera opens again.
                        mediaQuality = ((PhotoQualityOption) options[which]).getMediaQuality();
                        dialog.dismiss();
                        cameraController.onPause();
                        cameraController.onResume();
                    }
                })
                .show();
    }

    /**
     * Shows the latest photos of the device gallery, newest first.
     */
    private void loadGallery() {
        List<Uri> photos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the file path column is read, newest first by date added.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Paths that are null or no longer on disk are skipped without counting, so up to
                // 30 existing files are kept.
                while (cursor.moveToNext() && photos.size() < GALLERY_SIZE) {
                    String path = cursor.getString(dataColumn);
                    if (path != null && new File(path).exists()) {
                        photos.add(Uri.parse(path));
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failing query or missing column keeps whatever was collected so far; the strip is
            // still rebuilt below.
            e.printStackTrace();
        } finally {
            // Closed in every case, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        // A new adapter on each call, given the current screen rotation, the flow flags and the
        // question id and position.
        galleryView.setAdapter(new GalleryRecyclerViewAdapter2(photos, this, CameraHelper.getDisplayRotationDegrees(this),
                isFromProfile, isFromCustomer, questionsId, questionsPosition));
        // Hidden and taking no space when nothing was found.
        galleryView.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
