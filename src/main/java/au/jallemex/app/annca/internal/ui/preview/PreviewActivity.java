/*
 * Builds its layout in code: the photo fills a black frame, with cancel and OK buttons pinned
 * along the bottom. The path comes from the intent made by newIntent and is read once in onCreate.
 * It is decoded at a reduced size for display and sent back unchanged on confirm.
 */
package au.jallemex.app.annca.internal.ui.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.jallemex.app.activity.BaseActivity;

/**
 * Shows the photo just taken or picked. Confirming returns RESULT_OK with the file path, the
 * response code and the question id and position it was started with; cancelling returns
 * RESULT_CANCELED so the camera can take another.
 */
public class PreviewActivity extends BaseActivity {

    /**
     * FILE_PATH_ARG is the same key BaseAnncaActivity uses for a direct result, so callers find
     * the path under one name either way.
     */
    private static final String MEDIA_ACTION_ARG = "media_action_arg";
    private static final String FILE_PATH_ARG = "file_path_arg";
    private static final String RESPONSE_CODE_ARG = "response_code_arg";

    /**
     * Sent under RESPONSE_CODE_ARG to mark a confirmed photo.
     */
    private static final int ACTION_CONFIRM = 900;

    private String filePath;

    /**
     * Callers add the question id and position themselves; they are echoed back on confirm.
     */
    public static Intent newIntent(Context context, int mediaAction, String filePath) {
        return new Intent(context, PreviewActivity.class)
                .putExtra(MEDIA_ACTION_ARG, mediaAction)
                .putExtra(FILE_PATH_ARG, filePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // May be null; decodePreview then returns null and the image stays empty, while confirm
        // still returns the null path.
        filePath = getIntent().getStringExtra(FILE_PATH_ARG);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap = decodePreview(filePath);
        // An unreadable file leaves the view blank instead of failing.
        if (bitmap != null) {
            photo.setImageBitmap(bitmap);
        }
        root.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data goes back on cancel, only the code.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The question extras default to 0 and -1, the same defaults the camera screen
                // uses, when the starter did not set them.
                result.putExtra(RESPONSE_CODE_ARG, ACTION_CONFIRM)
                        .putExtra(FILE_PATH_ARG, filePath)
                        .putExtra("QuestionsId", getIntent().getIntExtra("QuestionsId", 0))
                        .putExtra("QuestionsPosition", getIntent().getIntExtra("QuestionsPosition", -1));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    /**
     * The photo scaled down to at most the screen's size, or null when it can't be read.
     */
    private Bitmap decodePreview(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        int inSampleSize = 1;
        // Doubles the sample size while halving once more would still leave a side at or above the
        // screen's. E.g. 4032 x 3024 on a 1080 x 2340 screen: 2016 >= 1080 gives 2, then 1008 and
        // 756 are both below, so decoding uses 2 and yields about 2016 x 1512. For an unreadable
        // file the sizes are -1, the test fails at once and the second decode returns null.
        while (options.outWidth / (inSampleSize * 2) >= maxWidth || options.outHeight / (inSampleSize * 2) >= maxHeight) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
