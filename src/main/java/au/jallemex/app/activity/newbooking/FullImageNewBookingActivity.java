/*
 * Shows one photo of a new booking full-screen, with its position, photo type, service and note
 * taken from the launching Intent's extras. Tapping the image slides the toolbar out of view or
 * back in. Unless the photo is marked as uploaded, a popup menu lets the user delete the photo or
 * attach details in a dialog. Either choice builds a result Intent with result code
 * REQUEST_INSTRUCTION, sets it on this activity or its parent, and finishes. The dialog's spinner
 * listeners write the chosen IDs and names into fields that the Save handler reads later, so Save
 * sends whatever was last chosen, or the defaults set when the dialog opens.
 */
package au.jallemex.app.activity.newbooking;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.view.LabelledSpinner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FullImageNewBookingActivity extends BaseActivity {

    /**
     * Filled by getImageTag on a background thread; photoTypes is also rebuilt each time the
     * details dialog opens, so whichever runs last owns its contents.
     */
    private List<ImageTag> tags;
    private ArrayList<String> photoTypes;
    private ImageTag[] values1;

    /**
     * values is built from list in the same order as serviceTypes, so a spinner position i refers
     * to the same service in both.
     */
    private ArrayList<NewBookingServices> services;
    private List<NewBookingServices> list;
    private ArrayList<String> serviceTypes;
    private NewBookingServices[] values;

    private LabelledSpinner spPhotoType, spService;
    private TextView tvSave, tvCancel;
    private AppCompatEditText tietNotes;


    private Dialog dialog;
    /**
     * Selections start empty, so saving without picking a service sends an empty service_id and
     * img_service_name; the type fields are preset when the dialog opens.
     */
    private String selectedTypeID = "", selectedServiceID = "", selectedTypeName = "", selectedServiceName = "", comment = "";
    Toolbar myToolbar;

    /**
     * Read once from the Intent extras in onCreate; img_URI and img_path are sent back unchanged
     * on Save so the caller can match the result to its photo.
     */
    String img_URI, img_path,img_comment,img_type_name,img_service_name;
    boolean isLogin, is_upload;

    /**
     * img_num is zero-based and total_img is a count; both default to 0 when the extra is absent.
     */
    int img_num = 0, total_img;

    /**
     * Passed to setResult as the result code, so the caller must check resultCode against this
     * value, not requestCode.
     */
    final int REQUEST_INSTRUCTION = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image_new_booking);

        TextView ta_back = findViewById(R.id.activity_full_image_taBack);
        TextView tv_img_num = findViewById(R.id.activity_full_image_tvImageNumber);
        TextView ta_menu = findViewById(R.id.activity_full_image_taMenu);
        TextView tv_img_type = findViewById(R.id.activity_full_image_tvImageType);
        TextView tv_img_comment = findViewById(R.id.activity_full_image_tvImageComment);
        ImageView image = findViewById(R.id.activity_full_image_ivImage);
        myToolbar = findViewById(R.id.activity_full_image_toolBar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            img_num = bundle.getInt("img_num", 0);
            total_img = bundle.getInt("total_img", 0);
            img_URI = bundle.getString("img_URI");
            img_path = bundle.getString("img_path");
            img_comment = bundle.getString("img_comment");
            img_type_name = bundle.getString("img_type_name");
            img_service_name = bundle.getString("img_service_name");
            is_upload = bundle.getBoolean("is_upload");

        }

        // Shows a one-based position, e.g. img_num 2 and total_img 5 display "3/5".
        tv_img_num.setText((img_num + 1) + "" + "/" + total_img);

        // An img_path with a scheme is loaded as given. A bare path (the camera's photo) chooses
        // between the "file" URI and a File built from img_path.
        if (img_path.contains("://")) {
            Picasso.get().load(img_path).into(image);

        } else {
            if (img_URI.startsWith("file")) {
                Picasso.get().load(Uri.parse(img_URI)).into(image);
            } else {
                File file = new File(img_path);
                Picasso.get().load(file).into(image);
            }
        }


        // Header text: type and service joined as "type - service", the service alone, or the type
        // alone; with neither, the layout's own text stays.
        String photoType = "";
        if(img_type_name!=null && img_type_name.length()>0){
            photoType = img_type_name;
        }

        if(img_service_name!=null && img_service_name.length()>0){

            if (photoType.length()>0){
                tv_img_type.setText(photoType + " - " + img_service_name);
            }else{
                tv_img_type.setText(img_service_name);
            }
            // The note view is made visible only when a service name exists, so a photo with a
            // note but no service shows no tappable note.
            tv_img_comment.setVisibility(View.VISIBLE);

        }else  if (photoType.length()>0){
            tv_img_type.setText(photoType);
        }

        // The note is revealed only on tap, after a leading line break; an absent note clears the
        // view.
        tv_img_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (img_comment!=null && img_comment.length() > 0){
                    String comment = "\n" + img_comment;
                    tv_img_comment.setText(comment);
                }else{
                    tv_img_comment.setText("");
                }

            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageTap();
            }
        });

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Uploaded photos get no menu, so they cannot be deleted or edited from here.
        if (is_upload){
            ta_menu.setVisibility(View.GONE);
        } else {
            ta_menu.setVisibility(View.VISIBLE);
            ta_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The popup is anchored to the tapped menu view but built with
                        // MainApplication.sLastActivity as its context; any exception while
                        // building or showing it lands in the catch below.
                        PopupMenu menu = new PopupMenu(MainApplication.sLastActivity, v);
                        menu.inflate(R.menu.menu_actionbar_full_image);

                        Menu menuOpts = menu.getMenu();
                        MenuItem menu_btn_add_or_edit = menuOpts.findItem(R.id.manu_actionbar_full_image_btnAddDetails);

                        // A stored type name means details were already added, so the item reads
                        // "edit" instead of "add".
                        if (img_type_name!=null && img_type_name.length() > 0){
                            menu_btn_add_or_edit.setTitle(getString(R.string.edit_details));
                        }else{
                            menu_btn_add_or_edit.setTitle(getString(R.string.add_details));
                        }

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {


                                // Delete returns only is_deleted and img_path, so the caller must
                                // identify the photo by its path.
                                if (item.getItemId() == R.id.manu_actionbar_full_image_btnDelete) {
                                    Intent newBookingIntent = new Intent();
                                    newBookingIntent.putExtra("is_deleted", true);
                                    newBookingIntent.putExtra("img_path", img_path);

                                    // getParent() is null unless this activity is embedded; when
                                    // embedded, the result is set on the parent, which reports it
                                    // to the caller.
                                    if (getParent() == null) {
                                        setResult(REQUEST_INSTRUCTION, newBookingIntent);
                                    } else {
                                        getParent().setResult(REQUEST_INSTRUCTION, newBookingIntent);
                                    }

                                    finish();


                                } else if (item.getItemId() == R.id.manu_actionbar_full_image_btnAddDetails) {

                                    // A new Dialog and new spinner contents are built on every
                                    // pick of this item, overwriting the fields from any earlier
                                    // opening.
                                    dialog = new Dialog(FullImageNewBookingActivity.this);
                                    dialog.setContentView(R.layout.dialog_full_image_details);

                                    spPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_spPhotoType);
                                    // The type spinner is hidden and holds one entry, with ID "1"
                                    // and its name preset, so every save sends this type whatever
                                    // img_type_name was before.
                                    spPhotoType.setVisibility(View.GONE);
                                    photoTypes = new ArrayList<>();
                                    photoTypes.add(getResources().getString(R.string.before_starting_the_job));
                                    selectedTypeID = "1";
                                    selectedTypeName = getResources().getString(R.string.before_starting_the_job);
                                    spPhotoType.setItemsArray(photoTypes);

                                    if (img_type_name!=null && img_type_name.length() > 0) {
                                        // Reselects the previous type by its name; this relies on
                                        // the name matching the single entry's text.
                                        spPhotoType.setSelection(photoTypes.indexOf(img_type_name));
                                    }
                                    spPhotoType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                                        @Override
                                        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View view, int i, long l) {
                                            // The ID stays "1" for any position, since the list
                                            // has one type.
                                            selectedTypeID = "1";
                                            selectedTypeName = String.valueOf(photoTypes.get(i));
                                        }

                                        @Override
                                        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

                                        }
                                    });

                                    spService = dialog.findViewById(R.id.dialog_full_image_dialog_spService);
                                    services = Utils.newBookingServicesList;
                                    // A copy of the shared Utils.newBookingServicesList is passed
                                    // to Utils.removeDuplications, not the shared list itself.
                                    list = new ArrayList<NewBookingServices>(services);
                                    Utils.removeDuplications(list);
                                    values = list != null ? list.toArray(new NewBookingServices[list.size()]) : new NewBookingServices[0];

                                    serviceTypes = new ArrayList<>();

                                    // Names are added in the order of values, keeping spinner
                                    // position i aligned with values[i].
                                    for (NewBookingServices value : values) {
                                        serviceTypes.add(String.valueOf(value.getServiceName()));
                                    }
                                    spService.setItemsArray(serviceTypes);

                                    if (img_service_name!=null && img_service_name.length() > 0) {
                                        // Reselects the photo's previous service by display name,
                                        // so two services with the same name resolve to the first
                                        // of them.
                                        spService.setSelection(serviceTypes.indexOf(img_service_name));
                                    }
                                    spService.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                                        @Override
                                        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View view, int i, long l) {

                                            // Position i picks both the ID from values and the
                                            // name from serviceTypes, which the aligned building
                                            // order above keeps consistent.
                                            selectedServiceID = String.valueOf(values[i].getServiceID());
                                            selectedServiceName = String.valueOf(serviceTypes.get(i));

                                        }

                                        @Override
                                        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

                                        }
                                    });

                                    tietNotes = dialog.findViewById(R.id.dialog_full_image_dialog_tietNotes);
                                    // The note field starts with the existing note so that saving
                                    // without edits keeps it.
                                    if (img_comment!=null && img_comment.length() > 0) {
                                        tietNotes.setText(img_comment);
                                    }

                                    tvCancel = dialog.findViewById(R.id.dialog_full_image_details_tvCancel);
                                    // Cancel only closes the dialog; the activity stays open and
                                    // no result is set.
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
                                            // The note is read from the field at Save time, so the
                                            // value sent is whatever the user typed last, or the
                                            // prefilled note.
                                            dialog.dismiss();
                                            comment = tietNotes.getText().toString();

                                            // is_deleted false tells the caller this result
                                            // carries details, not a deletion; both image_uri and
                                            // image_path are sent so the caller can match either.
                                            Intent newBookingIntent = new Intent();
                                            newBookingIntent.putExtra("is_deleted", false);
                                            newBookingIntent.putExtra("service_id", selectedServiceID);
                                            newBookingIntent.putExtra("tag_id", selectedTypeID);
                                            newBookingIntent.putExtra("comment", comment);
                                            newBookingIntent.putExtra("image_uri", img_URI);
                                            newBookingIntent.putExtra("image_path", img_path);
                                            newBookingIntent.putExtra("img_type_name", selectedTypeName);
                                            newBookingIntent.putExtra("img_service_name", selectedServiceName);

                                            if (getParent() == null) {
                                                setResult(REQUEST_INSTRUCTION, newBookingIntent);
                                            } else {
                                                getParent().setResult(REQUEST_INSTRUCTION, newBookingIntent);
                                            }

                                            finish();
                                        }
                                    });

                                    dialog.show();


                                }
                                // Returns true for every item, so the click counts as handled even
                                // for items this handler ignores.
                                return true;
                            }
                        });

                        menu.show();
                    } catch (Exception ex) {
                        // Errors are reported to Crashlytics and printed, and the menu simply does
                        // not appear.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Loads image tags off the main thread, turns each into its name, then posts to the UI thread
     * to fill spPhotoType. spPhotoType must already exist, which only happens once the details
     * dialog has been opened.
     */
    public void getImageTag() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                tags = ImageTag.getTags();
                photoTypes = new ArrayList<>();
                // A null tag list becomes an empty array, so the spinner is then given an empty
                // list.
                values1 = tags != null ? tags.toArray(new ImageTag[tags.size()]) : new ImageTag[0];

                for (ImageTag value : values1) {
                    photoTypes.add(String.valueOf(value.getIamgeTagName()));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spPhotoType.setItemsArray(photoTypes);
                    }
                });
            }
        }).start();
    }

    /**
     * The toolbar's current visibility decides the direction: visible means hide, anything else
     * means show.
     */
    public void setImageTap() {
        if (myToolbar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Makes the toolbar visible as the animation starts so the slide down is seen, then moves it
     * to translationY 0, its laid-out position, slowing as it arrives.
     */
    private void showToolBar() {
        try {
            // Each call replaces the listener set by hideToolBar, so a hide cut short by a show no
            // longer sets the toolbar to GONE at its end.
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    myToolbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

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
     * Slides the toolbar up by its bottom coordinate, speeding up as it goes, and sets it to GONE
     * only when the animation ends.
     */
    private void hideToolBar() {
        try {
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    myToolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).translationY(-myToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } catch (Exception e) {
            // A failure here is logged and reported; the toolbar keeps its current state.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

}
