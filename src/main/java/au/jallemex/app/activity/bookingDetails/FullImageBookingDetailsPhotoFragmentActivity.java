/*
 * Shows one booking photo full-screen in a zoomable view, with a position counter, a type and
 * service label, and a tap-to-show date and comment. onCreate reads the Intent extras into fields,
 * then afterViews sets the text, attaches the click handlers and loads the image with Picasso. The
 * popup's delete entry removes the photo from static lists held by
 * BeforePhotoBookingDetailsFragment, sets that class's isDeleted flag and closes the screen.
 * Tapping the image slides the toolbar and bottom bar out of view or back in. getImageTag loads
 * image tags on a worker thread, requests them when none are stored and the app is connected, then
 * fills the photo-type spinner on the UI thread through MainApplication.sLastActivity.
 */
package au.jallemex.app.activity.bookingDetails;

import android.animation.Animator;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.view.LabelledSpinner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FullImageBookingDetailsPhotoFragmentActivity extends BaseActivity {
    /**
     * 1-based position of this photo, from the "img_num" extra, or -1 if the extra is absent. It
     * is shown as "img_num/total_img" and is used as img_num-1 when deleting, so the third photo
     * of five shows "3/5" and deletes index 2.
     */
    int img_num;
    int total_img;
    int booking_ID;
    String img_type;
    String img_service;
    String img_comment;
    String img_date;
    TextView tvImageNumber;
    TextView taMenu;
    TextView taBack;
    TouchImageView ivImage;
    TextView tvImageType;
    TextView tvImageComment;
    Toolbar myToolbar;
    private ProgressBar pbPhotoType;
    private LabelledSpinner spPhotoType;
    private ArrayList<String> photoTypes;
    private ImageTag[] values1;
    private List<ImageTag> tags;
    /**
     * Matched case-insensitively against each tag's actual id in getImageTag to find
     * selectedTypeName.
     */
    private String selectedTypeID="";
    private String selectedTypeName="";
    private Dialog dialog;
    private TextView tvSave;
    private Booking booking;
    LinearLayout ll_bottoms;
    /**
     * Parsed from the "img_URI" extra; afterViews uses whether it has a scheme to choose how the
     * image is loaded.
     */
    Uri img_URI;
    String img_type_name;
    String img_service_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        taBack = (TextView) findViewById(R.id.activity_full_image_taBack);
        tvImageNumber = (TextView) findViewById(R.id.activity_full_image_tvImageNumber);
        taMenu = (TextView) findViewById(R.id.activity_full_image_taMenu);
        ivImage = (TouchImageView) findViewById(R.id.activity_full_image_ivImage);
        tvImageType = (TextView) findViewById(R.id.activity_full_image_tvImageType);
         tvImageComment = (TextView) findViewById(R.id.activity_full_image_tvImageComment);
        myToolbar = (Toolbar) findViewById(R.id.activity_full_image_toolBar);
        ll_bottoms = (LinearLayout) findViewById(R.id.ll_bottoms);

        if (getIntent() != null) {
            // The extras are read in this order. If any read throws, for example Uri.parse given a
            // missing "img_URI", the fields after it keep their defaults. Missing int extras
            // become -1.
            try {
                img_num = getIntent().getIntExtra("img_num", -1);
                total_img = getIntent().getIntExtra("total_img", -1);
                booking_ID = getIntent().getIntExtra("booking_ID",-1);
                img_URI = Uri.parse(getIntent().getStringExtra("img_URI"));
                img_type =getIntent().getStringExtra("img_type");
                img_service =getIntent().getStringExtra("img_service");
                img_comment =getIntent().getStringExtra("img_comment");
                img_date =getIntent().getStringExtra("img_date");
                img_type_name =getIntent().getStringExtra("img_type_name");
                img_service_name =getIntent().getStringExtra("img_service_name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after the views are bound and the extras are read, because it needs both.
        afterViews();
    }

    public void afterViews() {
        tvImageNumber.setText(img_num + "/" + total_img);

        // Builds the label from the type and service names. For type "Before" and service "Roof"
        // it gives "Before - Roof". With only a service it gives "Roof", and with only a type it
        // gives "Before". With neither, the label keeps the text from the layout.
        String overlay1 ="";
        if (img_type_name!=null&&img_type_name.length()>0){
            overlay1 = img_type_name;
        }

        if (img_service_name!=null&&img_service_name.length()>0){
            if(overlay1.length()>0){
                tvImageType.setText(overlay1 + " - " + img_service_name);
            }else{
                tvImageType.setText(img_service_name);
            }
            // The comment view is made visible only when a service name exists; otherwise it keeps
            // its layout visibility.
            tvImageComment.setVisibility(View.VISIBLE);
        }else if(overlay1.length()>0){
            tvImageType.setText(overlay1);
        }


        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvImageComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text replaces whatever the view showed: the date alone, or the date and the
                // comment on a second line when the comment is non-empty. Tapping again sets the
                // same text.
                String date = img_date;
                if (img_comment!=null&&img_comment.length()>0){
                    date += "\n"+img_comment;
                    tvImageComment.setText(date);
                }else{
                    tvImageComment.setText(date);
                }
            }
        });
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImageTap();
            }
        });
        taMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup uses MainApplication.sLastActivity as its context and is anchored to
                // the tapped view. The add-details entry is hidden before the popup is shown.
                PopupMenu popup = new PopupMenu(MainApplication.sLastActivity, v);
                 popup.inflate(R.menu.menu_actionbar_full_image);
                Menu menu = popup.getMenu();
                MenuItem item = menu.findItem(R.id.manu_actionbar_full_image_btnAddDetails);
                item.setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Removes index img_num-1 from both imgList and mUrls so the two static
                        // lists stay aligned, refreshes the shared adapter and sets isDeleted
                        // before finishing. Any other entry is only consumed by returning true.
                        if (item.getItemId()==R.id.manu_actionbar_full_image_btnDelete){
                            BeforePhotoBookingDetailsFragment.imgList.remove(img_num-1);
                            BeforePhotoBookingDetailsFragment.mUrls.remove(img_num-1);
                            BeforePhotoBookingDetailsFragment.mAdapter.notifyDataSetChanged();
                            BeforePhotoBookingDetailsFragment.isDeleted = true;
                            finish();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // A content URI (a picked photo) loads through ExifTransformation.
        if (img_URI.getScheme() != null) {
            // The ExifTransformation gets the same URI that is loaded. Both callbacks are empty,
            // so a failed load is neither logged nor retried.
            Picasso.get().load(img_URI).transform(new ExifTransformation(this, img_URI)).into(ivImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } else {
            // A file path (the camera's photo) is loaded as a plain file first. If that fails, it
            // retries with the URI itself, without the transformation.
            Picasso.get().load("file://" + img_URI.getPath()).into(ivImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("Picasso full image3", "success");
                }

                @Override
                public void onError(Exception e) {
                    Log.i("Picasso full image3", "fail");
                    // This fallback load has no callback, so a second failure is not reported.
                    Picasso.get().load(img_URI).into(ivImage);
                }
            });
        }

    }



    /**
     * Posts to sLastActivity's UI thread, so worker threads such as the one in getImageTag can
     * call it. It hides the given submit view, shows the progress bar and disables tvSave when
     * that view is set. It does nothing when sLastActivity is null. Exceptions are reported to
     * Crashlytics rather than thrown.
     */
    public void showRingProgress(ProgressBar pb_loading,View tvSubmit) {
        try{
            if(MainApplication.sLastActivity != null){
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            tvSubmit.setVisibility(View.GONE);
                            pb_loading.setVisibility(View.VISIBLE);
                            if(tvSave != null){
                                tvSave.setEnabled(false);
                            }
                        }catch(Exception e){
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reverses showRingProgress on sLastActivity's UI thread: it shows the submit view, hides the
     * progress bar and re-enables tvSave when that view is set. It does nothing when sLastActivity
     * is null.
     */
    public void dismissRingProgress(ProgressBar pb_loading, View tvSubmit) {
        try{
            if(MainApplication.sLastActivity != null){
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            tvSubmit.setVisibility(View.VISIBLE);
                            pb_loading.setVisibility(View.GONE);
                            if(tvSave != null){
                                tvSave.setEnabled(true);
                            }
                        }catch(Exception e){
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    }
                });
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void getImageTag() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locally stored tags are read first; the network path below runs only when this
                // gives null or an empty list.
                tags = ImageTag.getTags();
                if (tags == null || tags.isEmpty()) {
                    if (MainApplication.isConnected) {
                        showRingProgress(pbPhotoType, spPhotoType);
                            // Runs on this worker thread, so the progress bar stays visible until
                            // the request call returns.
                            RequestWrapper.saveImageTagsForImagesDetails();
                        dismissRingProgress(pbPhotoType, spPhotoType);

                    } else {
                        // When offline, the user is told tags are unavailable and the dialog is
                        // closed on the UI thread if it is showing.
                        MsgWrapper.MsgInternetIsOfflineImageTag();
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }

                    }
                }
                // The store is read again, so tags saved by the request above are used in the same
                // run.
                tags = ImageTag.getTags();
                if (tags != null && !tags.isEmpty()) {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoTypes = new ArrayList<String>();
                                // Copies the list to an array, and the loop builds the spinner's
                                // names in the same order, so each spinner position matches an
                                // ImageTag index.
                                values1 = tags != null ? tags.toArray(new ImageTag[tags.size()]) : new ImageTag[0];

                                for (ImageTag st : values1) {
                                    photoTypes.add(String.valueOf(st.getIamgeTagName()));
                                    // Ids are compared as strings, ignoring case. When several
                                    // tags match, the last one wins.
                                    if (String.valueOf(st.getActualImageTagId()).equalsIgnoreCase(selectedTypeID)) {
                                        selectedTypeName = st.getIamgeTagName();
                                    }
                                }
                                spPhotoType.setItemsArray(photoTypes);
                                img_type_name = selectedTypeName;
                                // indexOf returns -1 when no tag matched selectedTypeID, and that
                                // value is passed straight to setSelection.
                                spPhotoType.setSelection(photoTypes.indexOf(img_type_name));
                            }
                        });
                    } else {
                        MsgWrapper.MsgInternetIsOfflineImageTag();
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * The choice depends only on the toolbar's visibility. hideToolBar sets it to GONE only when
     * its animation ends, so a second tap during the hide animation still finds it visible and
     * hides again.
     */
    public void setImageTap() {


        if (myToolbar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Slides both bars back to translationY 0 with a decelerating curve. Each bar is set VISIBLE
     * when its animation starts, so it is drawn while it slides in.
     */
    private void showToolBar() {
        try {
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    myToolbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            ll_bottoms.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ll_bottoms.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            // A failure here is logged and reported to Crashlytics, and the bars keep whatever
            // state they reached.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Slides the bottom bar down by its own getBottom() and the toolbar up by its getBottom(),
     * both on an accelerating curve. A toolbar whose bottom edge is at 56 px moves to -56, fully
     * above the screen. Each bar becomes GONE only when its animation ends, so it stays visible
     * while it moves.
     */
    private void hideToolBar() {
        try {
            ll_bottoms.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_bottoms.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(ll_bottoms.getBottom()).setInterpolator(new AccelerateInterpolator()).start();

            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    myToolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(-myToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } catch (Exception e) {
            // As in showToolBar, errors are logged and reported instead of thrown.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
