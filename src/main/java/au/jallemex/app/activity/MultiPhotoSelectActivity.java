/*
 * Opens the Matisse image picker at once and turns its selection into a result for the calling
 * activity. onCreate reads the question id and position from the intent and launches the picker
 * with request code 1025, allowing up to four images. onActivityResult converts each chosen Uri
 * into a string and packs them into an "images" list with the question fields echoed back. From
 * Android Q on it keeps the content Uri; before that it resolves a file path from the MediaStore
 * DATA column. It always finishes afterwards.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MyPicassoEngine;
import au.jallemex.app.app.MainApplication;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.List;

public class MultiPhotoSelectActivity extends BaseActivity {
    /**
     * Request code that callers can use when starting this activity for a result.
     */
    public static int REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY = 12345;

    GridView                  gridView;
    ImageView                 photoImageView;
    private ArrayList<String> imageUrls;
    Uri                       outputFileUri;
    int                       selectedImagesSize;

    Cursor imageCursor;

    String   orderBy;
    int      imagesLimit;
    /**
     * Strings returned to the caller; filled from a single picker result, since the activity
     * finishes right after it.
     */
    ArrayList<String> imagesTemp = new ArrayList<>();
    int      count               = 0;
    int      i                   = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action bar feature and fullscreen flags come before super.onCreate and
        // setContentView, because window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_grid);
        selectedImagesSize = getIntent().getIntExtra("selectedImagesSize", 0);

        questions_id = getIntent().getIntExtra("QuestionsId", 0);
        questions_position = getIntent().getIntExtra("QuestionsPosition", -1);

        Matisse.from(MultiPhotoSelectActivity.this)
               .choose(
                       MimeType.ofImage()) // Choose images
               .theme(R.style.Matisse_Dracula) // Dark theme
               .countable(
                       false)// True: show number of selected images; False: show a check box
               .maxSelectable(
                       4)// Max images can be selected
               .gridExpectedSize(
                       getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
               .thumbnailScale(
                       0.85f) // Scale of each thumbnail
               .imageEngine(new MyPicassoEngine())
               .forResult(1025);

    }


    /**
     * Queries the DATA column for a content Uri and returns the stored path. It returns an empty
     * string if the query yields null, if the cursor has no rows (getString then throws and the
     * catch absorbs it) or on any other exception. The cursor is closed in every case.
     */
    public String getRealPathFromURI
            (Uri contentUri) {
        String path = "";
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);

            if (cursor != null){
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // On a cancelled picker no result is set, so the caller receives RESULT_CANCELED; finish()
        // below runs on both paths.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1025:
                    Log.d("MultiPhotoSelect", "Uris: " + Matisse.obtainResult(data));

                    List<Uri> mSelected = Matisse.obtainResult(data);
                    Log.i("MultiPhotoSelect", "images size = " + mSelected.size());

                    for(Uri uri : mSelected)
                    {
                        // The DATA column is deprecated from Android Q, so there the Uri string is
                        // passed on unchanged; older versions get a resolved file path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            imagesTemp.add(uri.toString());
                        }
                        else {
                            imagesTemp.add(getRealPathFromURI(uri));
                        }
                    }

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("fromMultiselect", true);
                    returnIntent.putStringArrayListExtra("images", imagesTemp);

                    // The question fields are echoed back only when a non-zero QuestionsId came
                    // in, letting the caller route the images to that question.
                    if(questions_id != 0)
                    {
                        returnIntent.putExtra("QuestionsId", questions_id);
                        returnIntent.putExtra("QuestionsPosition", questions_position);
                    }

                    setResult(RESULT_OK,returnIntent);
                    break;
            }
        }
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    boolean isInternetPresent = false;
    int questions_id = 0;
    int questions_position = -1;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cached connectivity flag from MainApplication.isConnected on every resume.
        isInternetPresent = MainApplication.isConnected;
    }
}
