/*
 * Shows one booking photo full screen with its type, service and comment, and lets the user delete
 * it or edit those details. onCreate copies the intent extras into fields, and afterViews builds
 * the heading, wires the listeners and loads the image with Picasso. Tapping the image calls
 * setImageTap, which slides the toolbar and bottom bar out or back in. The popup menu either
 * removes the photo from the static lists of CustomerAddImageBookingDetails or opens a dialog
 * whose spinners getImageTag and the booking's services fill. Saving the dialog writes into those
 * same static lists, so the calling screen sees the changes after finish.
 */
package au.jallemex.customer.activity.uploadphoto;

import android.animation.Animator;
import android.app.Dialog;
import android.content.SharedPreferences;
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

import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.view.LabelledSpinner;
import au.jallemex.customer.activity.CustomerBaseActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Booking.Details.ImagesDetails.services
 * <p>
 * - Full image show
 * - add details show
 * - hide navigation bars
 */
public class CustomerFullImageBookingDetailsActivity extends CustomerBaseActivity {

    /**
     * Top bar that setImageTap slides in and out; its visibility is the only state that decides
     * whether a tap hides or shows the bars.
     */
    Toolbar myToolbar;

    TextView taBack;
    TextView tvImageNumber;
    TextView taMenu;
    TextView tvImageType;
    TextView tvImageComment;

    TouchImageView ivImage;

    /**
     * Treated as a 1-based position: it is shown as is in "img_num/total_img", and the lists in
     * CustomerAddImageBookingDetails are indexed with img_num - 1, so img_num 3 edits imgList
     * entry 2.
     */
    int img_num;
    int total_img;
    int booking_ID;
    String img_type;
    String img_service;
    String img_comment;
    Uri img_URI;
    /**
     * Display names whose being non-empty decides the heading text, the Add or Edit menu title and
     * the spinner preselection; Save overwrites them with the dialog choices.
     */
    String img_type_name;
    String img_service_name;
    String img_date;
    /**
     * Static, so it outlives this instance; onCreate sets it from each intent, and getImageTag
     * reads it through the class name to filter tag names.
     */
    public static boolean isComplaint = false;

    /**
     * Its booking services fill the service spinner; if the extra is missing, getBookingService
     * throws inside the dialog's try, the exception is recorded and no dialog is shown.
     */
    Booking booking;

    LinearLayout ll_bottoms;

    // Dialog
    private Dialog dialog;
    /**
     * Written on getImageTag's worker thread and read only inside the runnable posted to the UI
     * thread afterwards, which orders the two accesses.
     */
    private List<ImageTag> tags;
    /**
     * Kept index-aligned with photoTypes, so a spinner position picks the matching tag; when
     * isComplaint is set it is replaced by the filtered array.
     */
    private ImageTag[] values1;
    private ArrayList<String> photoTypes;
    private LabelledSpinner spPhotoType;
    private ProgressBar pbPhotoType;
    private LabelledSpinner spService;
    /**
     * Index-aligned with serviceTypes, both built from the same de-duplicated list in one loop.
     */
    private BookingService[] values;
    private List<BookingService> list;
    Collection<BookingService> services;
    private ArrayList<String> serviceTypes;
    private AppCompatEditText tietNotes;
    private TextView tvCancel;
    private TextView tvSave;

    /**
     * These start empty, and only the spinner callbacks change them, so if no onItemChosen call
     * has run, Save stores empty IDs and the heading becomes " - ".
     */
    private String selectedTypeID = "";
    private String selectedServiceID = "";
    private String selectedTypeName = "";
    private String selectedServiceName = "";
    private String comment = "";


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

        // The extras are read in order inside one try, so an exception such as Uri.parse failing
        // on a missing "img_URI" leaves booking and isComplaint unread; isComplaint then keeps the
        // value from the previous instance.
        if (getIntent() != null) {
            try {
                img_num = getIntent().getIntExtra("img_num", 0);
                total_img = getIntent().getIntExtra("total_img", 0);
                booking_ID = getIntent().getIntExtra("booking_ID", 0);
                img_type = getIntent().getStringExtra("img_type");
                img_service = getIntent().getStringExtra("img_service");
                img_comment = getIntent().getStringExtra("img_comment");
                img_date = getIntent().getStringExtra("img_date");
                img_type_name = getIntent().getStringExtra("img_type_name");
                img_service_name = getIntent().getStringExtra("img_service_name");
                img_URI = Uri.parse(getIntent().getStringExtra("img_URI"));

                booking = getIntent().getParcelableExtra("booking");
                isComplaint = getIntent().getBooleanExtra("isComplaint", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not the extras were read, using whatever values the fields hold.
        afterViews();
    }

    public void afterViews() {

        // For img_num 2 and total_img 5 the counter reads "2/5".
        String s = img_num + "/" + total_img;
        tvImageNumber.setText(s);

        // Heading rules: both names give "Type - Service", only a service gives the service name,
        // only a type gives the type name, and with neither the text set by the layout stays.
        String typeNameAndServiceName = "";

        if (img_type_name != null && img_type_name.length() > 0) {
            typeNameAndServiceName = img_type_name;
        }
        if (img_service_name != null && img_service_name.length() > 0) {
            if (typeNameAndServiceName.length() > 0) {
                typeNameAndServiceName = typeNameAndServiceName + " - " + img_service_name;
                tvImageType.setText(typeNameAndServiceName);
            } else {
                tvImageType.setText(img_service_name);
            }
            // The comment view is made visible only in the service branch; Save also makes it
            // visible.
            tvImageComment.setVisibility(View.VISIBLE);
        } else {
            if (typeNameAndServiceName.length() > 0) {
                tvImageType.setText(typeNameAndServiceName);
            }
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
                // The text is built only on tap: img_date alone, or img_date, a new line and
                // img_comment when the comment is non-empty.
                String finalData = img_date;
                if ((img_comment != null) && (img_comment.length() > 0)) {
                    finalData = finalData + "\n" + img_comment;
                    tvImageComment.setText(finalData);
                } else {
                    tvImageComment.setText(finalData);
                }
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageTap();
            }
        });

        // A fresh popup is built on every tap, so the Add or Edit title always follows the current
        // img_type_name, which Save may have changed.
        taMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(CustomerFullImageBookingDetailsActivity.this, v);
                popup.inflate(R.menu.menu_actionbar_full_image);

                MenuItem btnAddDetails = popup.getMenu().findItem(R.id.manu_actionbar_full_image_btnAddDetails);
                if (img_type_name != null && img_type_name.length() > 0) {
                    // The title strings are read from MainApplication.sLastActivity rather than
                    // from this activity.
                    btnAddDetails.setTitle(MainApplication.sLastActivity.getString(R.string.edit_details));
                } else {
                    btnAddDetails.setTitle(MainApplication.sLastActivity.getString(R.string.add_details));
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.manu_actionbar_full_image_btnDelete) {
                            // The photo is removed from imgList at img_num - 1 but from mUrls at
                            // img_num, so the code treats mUrls positions as one past the imgList
                            // positions.
                            CustomerAddImageBookingDetails.imgList.remove(img_num - 1);
                            CustomerAddImageBookingDetails.mUrls.remove(img_num);
                            CustomerAddImageBookingDetails.mAdapter.notifyDataSetChanged();
                            // The flag and the adapter refresh tell the list screen about the
                            // deletion; finish then returns to it.
                            CustomerAddImageBookingDetails.isDeleted = true;
                            finish();
                        } else if (item.getItemId() == R.id.manu_actionbar_full_image_btnAddDetails) {
                            try {
                                // A new dialog and new view references are made on each opening,
                                // replacing the fields from any earlier opening.
                                dialog = new Dialog(CustomerFullImageBookingDetailsActivity.this);
                                dialog.setContentView(R.layout.dialog_full_image_details);

                                pbPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_pb_photo_type);
                                spPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_spPhotoType);

                                // Starts the asynchronous load that fills spPhotoType; the
                                // listener below can be attached before the items arrive, because
                                // it is only called once the user picks an item.
                                getImageTag();

                                spPhotoType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                                    @Override
                                    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                                        // position indexes values1, which is the filtered array in
                                        // complaint mode, so it stays aligned with photoTypes.
                                        selectedTypeID = String.valueOf(values1[position].getActualImageTagId());
                                        selectedTypeName = photoTypes.get(position);
                                    }

                                    @Override
                                    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
                                    }
                                });

                                spService = dialog.findViewById(R.id.dialog_full_image_dialog_spService);
                                services = booking.getBookingService();
                                if (services != null) {
                                    // Copied into a new ArrayList so removeDuplicationCustomer
                                    // works on this list and not on the booking's own collection.
                                    list = new ArrayList<BookingService>(services);
                                } else {
                                    list = new ArrayList<BookingService>();
                                }
                                CustomerUtils.removeDuplicationCustomer(list);
                                // list is always non-null at this point, so the array path is the
                                // one taken.
                                values = (list != null) ? list.toArray(new BookingService[list.size()]) : new BookingService[0];
                                serviceTypes = new ArrayList<>();
                                for (BookingService map : values) {
                                    // String.valueOf turns a null service name into the text
                                    // "null".
                                    serviceTypes.add(String.valueOf(map.getService_name()));
                                }
                                spService.setItemsArray(serviceTypes);
                                if (img_service_name != null && img_service_name.length() > 0) {
                                    // indexOf gives -1 when the saved service name is not among
                                    // the spinner items, and that value is passed on unchanged.
                                    spService.setSelection(serviceTypes.indexOf(img_service_name));
                                }
                                spService.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                                    @Override
                                    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                                        selectedServiceID = String.valueOf(values[position].getServiceID());
                                        selectedServiceName = serviceTypes.get(position);
                                    }

                                    @Override
                                    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
                                    }
                                });

                                tietNotes = dialog.findViewById(R.id.dialog_full_image_dialog_tietNotes);
                                // Prefills the notes only when a comment exists, so editing keeps
                                // the old text unless the user changes it.
                                if (img_comment != null && img_comment.length() > 0) {
                                    tietNotes.setText(img_comment);
                                }

                                tvCancel = dialog.findViewById(R.id.dialog_full_image_details_tvCancel);
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                tvSave = dialog.findViewById(R.id.dialog_full_image_details_tvSave);
                                tvSave.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Save closes the dialog first, then updates the screen,
                                        // the fields and the shared image list from the current
                                        // selections.
                                        dialog.dismiss();
                                        // With type name "A" and service name "B" the heading
                                        // becomes "A - B".
                                        String s = selectedTypeName + " - " + selectedServiceName;
                                        tvImageType.setText(s);
                                        comment = tietNotes.getText().toString();
                                        tvImageComment.setVisibility(View.VISIBLE);
                                        img_service_name = selectedServiceName;
                                        img_type_name = selectedTypeName;
                                        // Keeping these fields in step means the next menu opening
                                        // shows Edit and preselects the saved names.
                                        img_comment = comment;

                                        // With three images and img_num 2, entry 1 gets all five
                                        // values, while entries 0 and 2 get only the fields that
                                        // are still null or empty.
                                        for (int i = 0; i < CustomerAddImageBookingDetails.imgList.size(); i++) {
                                            if (i == (img_num - 1)) {
                                                CustomerAddImageBookingDetails.imgList.get(i).setComment(comment);
                                                CustomerAddImageBookingDetails.imgList.get(i).setImageType(selectedTypeID);
                                                CustomerAddImageBookingDetails.imgList.get(i).setImageTypeName(selectedTypeName);
                                                CustomerAddImageBookingDetails.imgList.get(i).setService(selectedServiceID);
                                                CustomerAddImageBookingDetails.imgList.get(i).setServiceName(selectedServiceName);
                                            } else {

                                                // Fill type, service and comment of other images if not set manually
                                                if (CustomerAddImageBookingDetails.imgList.get(i).getImageType() == null || CustomerAddImageBookingDetails.imgList.get(i).getImageType().length() == 0) {
                                                    CustomerAddImageBookingDetails.imgList.get(i).setImageType(selectedTypeID);
                                                    CustomerAddImageBookingDetails.imgList.get(i).setImageTypeName(selectedTypeName);
                                                }
                                                // Checked apart from the type, so an image with a
                                                // type but no service still receives the service.
                                                if (CustomerAddImageBookingDetails.imgList.get(i).getService() == null || CustomerAddImageBookingDetails.imgList.get(i).getService().length() == 0) {
                                                    CustomerAddImageBookingDetails.imgList.get(i).setService(selectedServiceID);
                                                    CustomerAddImageBookingDetails.imgList.get(i).setServiceName(selectedServiceName);
                                                }
                                                if (CustomerAddImageBookingDetails.imgList.get(i).getComment() == null || CustomerAddImageBookingDetails.imgList.get(i).getComment().length() == 0) {
                                                    CustomerAddImageBookingDetails.imgList.get(i).setComment(comment);
                                                }
                                            }
                                        }
                                    }
                                });
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        // Returning true marks every menu click as consumed, including items
                        // matched by neither branch.
                        return true;
                    }
                });

                popup.show();
            }
        });

        // A URI with a scheme (a picked photo) is loaded as is and rotated by EXIF through
        // ExifTransformation; a file path (the camera's photo) is loaded as a file with no EXIF
        // transform.
        if (img_URI.getScheme() != null) {
            Picasso.get()
                    .load(img_URI)
                    .transform(new ExifTransformation(this, img_URI))
                    .into(ivImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("Picasso full image", "success");
                        }

                        // This branch has no fallback: on failure the view keeps whatever it
                        // already showed.
                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } else {
            Picasso.get().load("file://" + img_URI.getPath())
                    .into(ivImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("Picasso full image", "success");
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i("Picasso full image", "fail");
                            // Retries the same file once with a placeholder and an error image and
                            // no callback, so a second failure ends on the error drawable.
                            Picasso.get()
                                    .load("file://" + img_URI.getPath())
                                    .placeholder(R.drawable.default_photo)
                                    .error(R.drawable.ic_server_error_gray_64dp)
                                    .into(ivImage);
                        }
                    });
        }
    }

    /**
     * Hides the given view, shows the progress bar and disables Save while loading; the work is
     * posted to the UI thread of MainApplication.sLastActivity, so it may be called from any
     * thread and does nothing when that activity is null.
     */
    public void showRingProgress(final ProgressBar pb_loading, final View tvSubmit) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            tvSubmit.setVisibility(View.GONE);
                            pb_loading.setVisibility(View.VISIBLE);
                            if (tvSave != null) {
                                // tvSave is null until the dialog has been built, hence the check.
                                tvSave.setEnabled(false);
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
     * Reverses showRingProgress the same way: the given view back, the progress bar gone and Save
     * enabled again.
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
     * Shows the spinner's progress, then on a new thread fetches the customer's image tags and
     * finally posts the list building to the UI thread; the dialog spinner must already be found,
     * because both steps use pbPhotoType and spPhotoType.
     */
    public void getImageTag() {
        showRingProgress(pbPhotoType, spPhotoType);
        new Thread(new Runnable() {
            public void run() {
                // Offline, the network call is skipped and an empty list leaves the spinner
                // without items.
                if (MainApplication.isConnected) {
                    SharedPreferences cache = CustomerFullImageBookingDetailsActivity.this.getSharedPreferences("CUSTOMER_SETTING", 0);
                    // The customer ID comes from the "CUSTOMER_SETTING" preferences, with -1 when
                    // none is stored.
                    int customer_id = cache.getInt("customer_id", -1);
                    tags = RequestWrapper.saveImageTagsCustomer(customer_id, true);
                } else {
                    tags = new ArrayList<>();
                }
                // The progress is dismissed from the worker thread before the spinner items are
                // posted.
                MsgWrapper.dismissRingProgress(pbPhotoType, spPhotoType);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoTypes = new ArrayList<>();
                        // A null result from the request becomes an empty array, so the loop below
                        // adds nothing.
                        values1 = (tags != null) ? tags.toArray(new ImageTag[tags.size()]) : new ImageTag[0];
                        for (ImageTag map : values1) {
                            // String.valueOf maps a null tag name to "null".
                            photoTypes.add(String.valueOf(map.getIamgeTagName()));
                        }
                        if (CustomerFullImageBookingDetailsActivity.isComplaint) {
                            ArrayList<String> filterlist = new ArrayList<String>();
                            // Tags kept in step with the filtered names so spinner positions map to the right tag
                            ArrayList<ImageTag> filterTags = new ArrayList<ImageTag>();
                            if (photoTypes != null && photoTypes.size() > 0) {
                                for (int i = 0; i < photoTypes.size(); i++) {
                                    // Each name is lower-cased before the check, while the
                                    // resource text is used as stored.
                                    if (photoTypes.get(i).toLowerCase().contains(getResources().getString(R.string.complaint_text))) {
                                        filterlist.add(photoTypes.get(i));
                                        filterTags.add(values1[i]);
                                    }
                                }
                            }
                            photoTypes.clear();
                            photoTypes.addAll(filterlist);
                            // Replacing values1 with the kept tags keeps it aligned with the
                            // shortened photoTypes.
                            values1 = filterTags.toArray(new ImageTag[0]);
                        }
                        spPhotoType.setItemsArray(photoTypes);

                        if (img_type_name != null && img_type_name.length() > 0) {
                            if (photoTypes != null && photoTypes.size() > 0) {
                                // Selection uses the index in the possibly filtered list; a name
                                // that was filtered out gives -1.
                                spPhotoType.setSelection(photoTypes.indexOf(img_type_name));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Only the toolbar's visibility is tested; the bottom bar is moved along with it in each
     * direction.
     */
    public void setImageTap() {
        if (myToolbar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Slides both bars back to their layout positions (translationY 0) with a decelerating ease.
     */
    private void showToolBar() {
        try {
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The visibility is set when the animation starts, because hideToolBar made
                    // the bar GONE and it would otherwise stay invisible while sliding in.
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

            // The bottom bar gets its own listener, so it becomes visible at the start of its own
            // animation.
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
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Slides the bottom bar down by its bottom coordinate and the toolbar up by its bottom
     * coordinate, each with an accelerating ease.
     */
    private void hideToolBar() {
        try {
            ll_bottoms.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE only at the end, so the slide can be seen first.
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
                    // The toolbar turns GONE only when its animation ends, so a tap during the
                    // slide still sees it visible and calls hideToolBar again.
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
            // Any exception while starting the animations is printed and recorded, and the bars
            // stay as they were.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
