/*
 * Shows one photo of a booking at full size and lets the user delete it or set its photo type,
 * service and comment. onCreate reads the image position, count, booking ID, URI and current
 * details from the launching Intent, then afterViews fills the labels, loads the image with
 * Picasso and wires the buttons. The popup menu either removes the image from the static lists in
 * AddImageBookingDetails and closes, or opens a dialog that setDialog fills from cached image tags
 * and the booking's services. Saving that dialog writes the choice back into
 * AddImageBookingDetails.imgList, so that list must hold the image at img_num - 1 while this
 * screen is open.
 */
package au.jallemex.app.activity;

import android.animation.Animator;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.view.LabelledSpinner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FullImageBookingDetailsActivity extends BaseActivity {

    /**
     * Zoomable view that shows the image; tapping it slides the toolbar and bottom bar in or out.
     */
    TouchImageView ivImage;
    Uri img_URI;
    TextView taBack, tvImageNumber, taMenu, tvImageType, tvImageComment;
    Toolbar myToolbar;
    LinearLayout ll_bottoms;
    /**
     * img_num counts from one, so the matching entry in AddImageBookingDetails.imgList is at
     * img_num - 1; all three default to -1 when the Intent has no value.
     */
    int img_num, total_img, booking_ID;
    /**
     * Details of the current image as passed in; the *_name fields are updated after a save so the
     * labels and the next dialog show the new choice.
     */
    String img_type, img_service, img_service_name, img_type_name, img_comment, img_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        taBack = findViewById(R.id.activity_full_image_taBack);
        tvImageNumber = findViewById(R.id.activity_full_image_tvImageNumber);
        taMenu = findViewById(R.id.activity_full_image_taMenu);
        ivImage = findViewById(R.id.activity_full_image_ivImage);
        tvImageType = findViewById(R.id.activity_full_image_tvImageType);
        tvImageComment = findViewById(R.id.activity_full_image_tvImageComment);
        myToolbar = findViewById(R.id.activity_full_image_toolBar);
        ll_bottoms = findViewById(R.id.ll_bottoms);

        // Each extra is read in order inside one try, so if any read throws, the exception is
        // printed and the fields after it keep their defaults.
        if (getIntent() != null) {
            try {
                img_num = getIntent().getIntExtra("img_num", -1);
                total_img = getIntent().getIntExtra("total_img", -1);
                booking_ID = getIntent().getIntExtra("booking_ID", -1);
                img_URI = Uri.parse(getIntent().getStringExtra("img_URI"));
                img_type = getIntent().getStringExtra("img_type");
                img_service = getIntent().getStringExtra("img_service");
                img_comment = getIntent().getStringExtra("img_comment");
                img_date = getIntent().getStringExtra("img_date");
                img_type_name = getIntent().getStringExtra("img_type_name");
                img_service_name = getIntent().getStringExtra("img_service_name");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when the Intent was missing, so the views are always set up from whatever the
        // fields hold.
        afterViews();
    }

    public void afterViews() {
        // For example img_num 3 and total_img 7 give "3/7"; missing extras give "-1/-1".
        String textCurrentImageNumber = img_num+ "/" + total_img;
        tvImageNumber.setText(textCurrentImageNumber);

        // The label joins the type and service names with " - " when both exist, for example "A"
        // and "B" give "A - B", and falls back to whichever one is present.
        String strServiceType = "";
        if (img_type_name != null && img_type_name.length() > 0) {
            strServiceType = img_type_name;
        }
        if (img_service_name != null && img_service_name.length() > 0) {
            if (strServiceType.length() > 0) {
                String text = strServiceType + " - " + img_service_name;
                tvImageType.setText(text);
            } else {
                tvImageType.setText(img_service_name);
            }
            // The comment label is made visible only on the branch where a service name exists,
            // and again after a save.
            tvImageComment.setVisibility(View.VISIBLE);
        } else if (strServiceType.length() > 0) {
            tvImageType.setText(strServiceType);
        }

        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvImageComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the date and the comment only after it is tapped; with no
                // comment it shows just the date.
                String strDate = img_date;
                if (img_comment != null && img_comment.length() > 0) {
                    String text = strDate + "\n" + img_comment;
                    tvImageComment.setText(text);
                } else {
                    tvImageComment.setText(strDate);
                }
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageTap();
            }
        });

        taMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(FullImageBookingDetailsActivity.this, v);
                popup.inflate(R.menu.menu_actionbar_full_image);

                MenuItem itemDel = popup.getMenu().findItem(R.id.manu_actionbar_full_image_btnAddDetails);
                // An image that already has a type name gets an edit title on the details item,
                // otherwise an add title.
                if (img_type_name != null && img_type_name.length() > 0) {
                    itemDel.setTitle(getString(R.string.edit_details));
                } else {
                    itemDel.setTitle(getString(R.string.add_details));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.manu_actionbar_full_image_btnDelete) {
                            // imgList is removed at img_num - 1 and mUrls at img_num, one position
                            // further on; the adapter is then notified and isDeleted is set before
                            // the screen closes.
                            AddImageBookingDetails.imgList.remove(img_num - 1);
                            AddImageBookingDetails.mUrls.remove(img_num);
                            AddImageBookingDetails.mAdapter.notifyDataSetChanged();
                            AddImageBookingDetails.isDeleted = true;
                            finish();
                        } else if (item.getItemId() == R.id.manu_actionbar_full_image_btnAddDetails) {
                            // The dialog and its views are stored in fields because setDialog and
                            // the progress helpers use them after this handler returns.
                            dialog = new Dialog(FullImageBookingDetailsActivity.this);
                            dialog.setContentView(R.layout.dialog_full_image_details);

                            pbPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_pb_photo_type);
                            tvCancel = dialog.findViewById(R.id.dialog_full_image_details_tvCancel);
                            spService = dialog.findViewById(R.id.dialog_full_image_dialog_spService);
                            tvSave = dialog.findViewById(R.id.dialog_full_image_details_tvSave);
                            tietNotes = dialog.findViewById(R.id.dialog_full_image_dialog_tietNotes);
                            spPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_spPhotoType);
                            // Tags already stored are used directly; an empty or null result means
                            // they must be fetched first, which needs a connection.
                            List<ImageTag> imageTag = ImageTag.getTags();
                            if (imageTag == null || imageTag.isEmpty()) {
                                 if (MainApplication.isConnected) {
                                    // Image tags are not cached yet: fetch them in the background
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This runs on the worker thread; showRingProgress and
                                            // dismissRingProgress post their view changes to the
                                            // UI thread of MainApplication.sLastActivity.
                                            showRingProgress(pbPhotoType, spPhotoType);
                                            RequestWrapper.saveImageTagsForImagesDetails();

                                            // getTags is called again after the request so the
                                            // dialog is only filled when the fetch actually stored
                                            // tags.
                                            final List<ImageTag> fetchedTags = ImageTag.getTags();
                                            if (fetchedTags != null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setDialog(fetchedTags);
                                                    }
                                                });
                                            }
                                            dismissRingProgress(pbPhotoType, spPhotoType);
                                        }
                                    });
                                    t.start();
                                } else {
                                    // Offline with no cached tags, a message is shown and the
                                    // dialog is dismissed on the UI thread if it is showing.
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
                                    return true;
                                }
                            } else {
                                setDialog(imageTag);
                            }
                            // The dialog is shown on every path except offline without cached
                            // tags, including while tags are still loading in the background.
                            dialog.show();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });


        if (img_URI != null) {
            if (img_URI.getScheme() != null) {
                // A content URI (a picked photo) is loaded by URI through ExifTransformation; both
                // callbacks do nothing. A file path (the camera's photo) is loaded as a file.
                Picasso.get().load(img_URI).transform(new ExifTransformation(this, img_URI)).into(ivImage, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            } else {
                Picasso.get().load("file://" + img_URI.getPath()).into(ivImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("Picasso full image3", "success");

                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i("Picasso full image3", "fail");
                        Picasso.get().load(img_URI).into(ivImage);
                    }
                });
            }
        }
    }

    /**
     * Dialog state shared by the menu handler, setDialog, the spinner listeners, the save handler
     * and the progress helpers.
     */
    private Dialog dialog;
    private AppCompatEditText tietNotes;
    private LabelledSpinner spService, spPhotoType;
    private TextView tvSave, tvCancel;
    private Booking booking;
    private Collection<BookingService> services;
    private ArrayList<String> serviceTypes, photoTypes;
    private List<BookingService> list;
    private ProgressBar pbPhotoType;
    private ImageTag[] imageTagValues;
    private BookingService[] values;
    /**
     * The selected IDs and names stay empty until a spinner listener fires, so saving without a
     * choice writes empty values and the label " - ".
     */
    private String selectedTypeID = "";
    private String selectedServiceID = "";
    private String selectedTypeName = "";
    private String selectedServiceName = "";
    private String comment = "";

    /**
     * Fills both spinners, preselects the current names, restores the comment and wires Cancel and
     * Save; pbPhotoType, tvCancel, spService, tvSave, tietNotes and spPhotoType must already be
     * bound to the dialog's views.
     */
    private void setDialog(List<ImageTag> imageTag) {
        if (imageTag != null && !imageTag.isEmpty()) {
            photoTypes = new ArrayList<>();
            // The tag array and the photoTypes list are built in the same order, so a spinner
            // position picks the matching entry in both.
            imageTagValues = imageTag.toArray(new ImageTag[imageTag.size()]);
            if (imageTagValues != null && imageTagValues.length > 0) {
                for (ImageTag object : imageTagValues) {
                    photoTypes.add(String.valueOf(object.getIamgeTagName()));
                }
            }

            try {
                if (photoTypes != null && !photoTypes.isEmpty()) {
                    spPhotoType.setItemsArray(photoTypes);
                    if(img_type_name != null && img_type_name.length()>0) {
                        // indexOf gives -1 when the saved type name is not among the tags; any
                        // exception from setSelection is caught and printed.
                        spPhotoType.setSelection(photoTypes.indexOf(img_type_name));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener is attached even when no tags were given; in that case imageTagValues and
        // photoTypes may still hold values from an earlier call or be null.
        spPhotoType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // The stored ID is the tag's actual ID turned into a string, and the name is the
                // label shown at that position.
                selectedTypeID = String.valueOf(imageTagValues[position].getActualImageTagId());
                selectedTypeName = String.valueOf(photoTypes.get(position));
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });


        // The service list comes from the booking with the ID passed in the Intent; it is run
        // through Utils.removeDuplication before being turned into the values array.
        booking = Booking.getByID(booking_ID);
        services = booking.getBookingService();
        list = new ArrayList<>(services);
        Utils.removeDuplication(list);

        values = list != null ? (list.toArray(new BookingService[list.size()])) : new BookingService[0];

        // serviceTypes is built from values in the same order, so a spinner position indexes both.
        serviceTypes = new ArrayList<>();
        for (BookingService object : values) {
            serviceTypes.add(String.valueOf(object.getService_name()));
        }

        try {
            spService.setItemsArray(serviceTypes);
            if(img_service_name != null && img_service_name.length() > 0) {
                // As with the photo type, a service name not in the list gives index -1, and
                // exceptions from setSelection are caught and printed.
                spService.setSelection(serviceTypes.indexOf(img_service_name));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        spService.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // The service ID at the chosen position is kept as a string for imgList, the name
                // for the label.
                selectedServiceID = String.valueOf(values[position].getServiceID());
                selectedServiceName = String.valueOf(serviceTypes.get(position));
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });

        // An existing comment is put back in the notes field so editing starts from the current
        // text.
        if(img_comment != null && img_comment.length()>0) {
            tietNotes.setText(img_comment);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The label always shows type and service joined with " - ", even when one of them
                // is empty.
                String s = selectedTypeName + " - " + selectedServiceName;
                tvImageType.setText(s);
                comment = tietNotes.getText().toString();
                tvImageComment.setVisibility(View.VISIBLE);
                img_service_name = selectedServiceName;
                img_type_name = selectedTypeName;
                // The fields are updated so the menu title and the next opening of the dialog
                // reflect the saved details.
                img_comment = comment;

                // Apply the details to this image and fill in empty details of the other images
                for (int i = 0; i < AddImageBookingDetails.imgList.size(); i++) {

                    // With three images and img_num 2, index 1 gets all five values overwritten,
                    // while indexes 0 and 2 only get a type, service or comment where theirs is
                    // null or empty.
                    if (i == img_num - 1) {

                        AddImageBookingDetails.imgList.get(i).setComment(comment);
                        AddImageBookingDetails.imgList.get(i).setImageType(selectedTypeID);
                        AddImageBookingDetails.imgList.get(i).setImageTypeName(selectedTypeName);
                        AddImageBookingDetails.imgList.get(i).setService(selectedServiceID);
                        AddImageBookingDetails.imgList.get(i).setServiceName(selectedServiceName);

                    } else {

                        // Type ID and type name are filled together, and only when the ID is
                        // empty; a name on its own does not block the fill.
                        if (AddImageBookingDetails.imgList.get(i).getImageType() == null || AddImageBookingDetails.imgList.get(i).getImageType().length() == 0) {
                            AddImageBookingDetails.imgList.get(i).setImageType(selectedTypeID);
                            AddImageBookingDetails.imgList.get(i).setImageTypeName(selectedTypeName);
                        }
                        if (AddImageBookingDetails.imgList.get(i).getService() == null || AddImageBookingDetails.imgList.get(i).getService().length() == 0) {
                            AddImageBookingDetails.imgList.get(i).setService(selectedServiceID);
                            AddImageBookingDetails.imgList.get(i).setServiceName(selectedServiceName);
                        }
                        if (AddImageBookingDetails.imgList.get(i).getComment() == null || AddImageBookingDetails.imgList.get(i).getComment().length() == 0) {
                            AddImageBookingDetails.imgList.get(i).setComment(comment);
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides the given view, shows the progress bar and disables Save, all posted to the UI thread
     * of MainApplication.sLastActivity so it can be called from the worker thread; nothing happens
     * if that activity is null.
     */
    public void showRingProgress(final ProgressBar pb_loading, final View tvSubmit) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            tvSubmit.setVisibility(View.GONE);
                            pb_loading.setVisibility(View.VISIBLE);

                            // tvSave is checked for null because the dialog views may not be bound
                            // yet.
                            if (tvSave != null) {
                                tvSave.setEnabled(false);
                            }
                        } catch (Exception e) {
                            // Exceptions are recorded in Crashlytics and printed rather than
                            // thrown, so a failure here does not stop the background fetch.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reverses showRingProgress: shows the view again, hides the progress bar and enables Save; it
     * must run after the fetch so the spinner is usable again.
     */
    public void dismissRingProgress(final ProgressBar pb_loading, final View tvSubmit) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            tvSubmit.setVisibility(View.VISIBLE);
                            pb_loading.setVisibility(View.GONE);

                            if (tvSave != null) {
                                tvSave.setEnabled(true);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's visibility decides the direction, and it only becomes GONE when the hide
     * animation ends, so a tap during hiding starts another hide.
     */
    public void setImageTap() {
        if (myToolbar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Slides both bars back to translationY 0 with a decelerating motion, making each visible when
     * its animation starts so the slide is seen.
     */
    private void showToolBar() {
        try {
            // animate() returns the same animator each time, so setting a new listener here
            // replaces the one hideToolBar left; without it the old end callback would set the bar
            // GONE again after showing.
            myToolbar.animate()
                    .setListener(new Animator.AnimatorListener() {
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
                    })
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();


            // The bottom bar follows the same steps as the toolbar so the two always move
            // together.
            ll_bottoms.animate()
                    .setListener(new Animator.AnimatorListener() {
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
                    })
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Slides the bottom bar down and the toolbar up with an accelerating motion, setting each GONE
     * only when its animation ends so the slide stays visible.
     */
    private void hideToolBar() {
        try {
            // The bottom bar moves down by its own getBottom value, which puts it below the screen
            // edge when it sits at the bottom.
            ll_bottoms.animate()
                    .setListener(new Animator.AnimatorListener() {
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
                    })
                    .translationY(ll_bottoms.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // The toolbar moves up by its getBottom value, so a bar ending at 56 pixels moves to
            // -56 and leaves the screen entirely.
            myToolbar.animate()
                    .setListener(new Animator.AnimatorListener() {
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
                    })
                    .translationY(-myToolbar.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

        } catch (Exception e) {
            // Any exception is printed and recorded in Crashlytics, and the bars then stay as they
            // were.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
