/*
 * Shows the photos of one booking in a grid, and lets the user add new photos through a capture
 * screen or email them to a customer contact. The booking comes from the hosting booking-details
 * activity or is loaded by id. getImages fetches the image list on a worker thread and posts
 * setImage to the UI thread, while showProgress and dismissProgress swap the grid for a loading
 * panel and toggle the email button. Pull-to-refresh runs a full sync on another thread and then
 * asks the host, through its callback, to refresh with the reloaded booking. Photos returned from
 * the capture screen are appended locally, and a flag then stops refreshBooking from refetching
 * over them.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.AddImageBookingDetails;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.bookingDetails.SendEmailPhotosOfJobsActivity;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsImagesListAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;
import au.jallemex.app.view.WrapGridView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * booking_id lives only in a field set by newInstance, so a fragment the system recreates has a
 * null id, which is why onCreate, onCreateView and onResume each check again before using booking.
 */
public class PhotosFragment extends Fragment {

    private Booking booking;
    private WrapGridView gridView;
    private ViewGroup ll_pb_loading_photos;
    private TextView tv_email_photos;
    private TextView tv_add_photos;

    /**
     * Request code passed to startActivityForResult for the capture screen and matched in
     * onActivityResult; it is the only request code this fragment issues.
     */
    private final int REQUEST_CAMERA = 0;
    public BookingDetailsImagesListAdapter adapter;
    /**
     * Backing list for the adapter: setImage clears and refills it and builds a new adapter,
     * onActivityResult appends to it and notifies the existing one, and dismissProgress reads its
     * size to decide whether emailing is possible.
     */
    public ArrayList<Image> images = new ArrayList<>();

    /**
     * Set in onAttach only when the host implements the interface, otherwise null; it is handed to
     * each adapter and told about every locally added image.
     */
    private ImageBookingDetailsCallBack imageDeletable;
    private BookingDetailsAddEditActionsCallBack bookingDetailsCallBack;
    private SwipeRefreshLayout srl_photos_fragment;
    private Integer booking_id;
    /**
     * Set once photos come back from the capture screen and never reset, so afterwards
     * refreshBooking still replaces the booking but skips a server fetch whose setImage would
     * clear the list and drop the local images.
     */
    private boolean is_from_onActivityResult = false;

    /**
     * Only stores the id; it must run before onCreate for the database fallback there to have an
     * id to load.
     */
    public void setData(Integer booking_id) {
        this.booking_id = booking_id;
    }

    public static PhotosFragment newInstance(Integer booking_id) {
        PhotosFragment photosFragment = new PhotosFragment();
        photosFragment.setData(booking_id);

        return photosFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is another activity type; the host's
        // booking is preferred and the database is used only when it has none or there is no host.
        BookingDetailesActivityNew bookingDetailesActivityNew = (BookingDetailesActivityNew) getActivity();
        if (bookingDetailesActivityNew != null) {
            booking = bookingDetailesActivityNew.booking;
            if (booking == null) {
                booking = Booking.getByID(booking_id);
            }
        } else {
            booking = Booking.getByID(booking_id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        gridView = rootView.findViewById(R.id.gv_booking_details_images);
        srl_photos_fragment = rootView.findViewById(R.id.srl_photos_fragment);
        ll_pb_loading_photos = rootView.findViewById(R.id.ll_pb_loading_photos);
        tv_email_photos = rootView.findViewById(R.id.tv_email_photos);
        tv_add_photos = rootView.findViewById(R.id.tv_add_photos);

        // onCreate can still leave booking null, so it is resolved again here; with no id at all
        // the user is sent to the dashboard and the host activity is finished.
        if (booking == null) {
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            } else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                    return rootView;
                }
            }
        }
        // The spinner colours follow the booking status, with an empty status when the booking
        // could not be loaded.
        srl_photos_fragment.setColorSchemeColors(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
        srl_photos_fragment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        tv_add_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture screen opens only on devices that report a camera; the feature check
                // uses the last active activity's package manager.
                if (!MainApplication.sLastActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                } else {
                    Intent imageBookingDetalilsIntent = new Intent(getActivity(), AddImageBookingDetails.class);
                    imageBookingDetalilsIntent.putExtra("booking_id", booking.getId());
                    imageBookingDetalilsIntent.putExtra("isFirst", true);
                    // The result comes back to onActivityResult under REQUEST_CAMERA with the
                    // captured images as a serializable extra.
                    startActivityForResult(imageBookingDetalilsIntent, REQUEST_CAMERA);

                }
            }
        });

        getImages(booking);

        tv_email_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emailing goes ahead only when
                // BookingService.canEditBookingIfOneServiceAssignedToLoggedUser returns true for
                // this booking; otherwise a snackbar explains why on the tapped view.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId())) {
                    getCustomerContact();
                } else {
                    MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });

        return rootView;
    }

    /**
     * A null booking is ignored; otherwise the booking is replaced, and images are refetched
     * unless local photos have been added.
     */
    public void refreshBooking(Booking booking) {
        if (booking != null) {
            this.booking = booking;

            if (!is_from_onActivityResult) {
                getImages(booking);
            }
        }
    }

    /**
     * Each call starts its own thread, and nothing happens when MainApplication.isConnected is
     * false, so the progress panel is not shown offline. The request blocks the worker thread.
     * setImage and then dismissProgress are both posted to the UI thread queue in that order, so
     * the email button is enabled or disabled from the already-updated image list.
     */
    public void getImages(final Booking booking) {
        this.booking = booking;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        showProgress();
                        final GetBookingImagesResponse getBookingImagesResponse = RequestWrapper.getBookingImages(booking.getId());

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImage(getBookingImagesResponse);
                                }
                            });
                        }

                        dismissProgress();
                    }
                } catch (Exception e) {
                    // On any failure the loading panel is hidden and the exception is reported,
                    // and the previous images stay on screen.
                    dismissProgress();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Does nothing when the view is not created, the response is null or not authorized, or the
     * result is null or empty, so an empty server list leaves the current grid as it is. Each kept
     * image is linked to the current booking. Images whose thumbnail path is the literal "0" are
     * dropped: a result of three with one such image shows two. A fresh adapter is built every
     * time.
     */
    public void setImage(GetBookingImagesResponse getBookingImagesResponse) {
        try {
            if (gridView != null && getBookingImagesResponse != null && getBookingImagesResponse.getAuthrezed()) {
                List<Image> result = getBookingImagesResponse.getResult();
                if (result != null && !result.isEmpty()) {
                    images.clear();
                    for (int i = 0; i < result.size(); i++) {
                        Image image = result.get(i);
                        image.setBooking(booking);
                        if (!image.getThumbnailPath().equals("0")) {
                            images.add(image);
                        }
                    }
                    adapter = new BookingDetailsImagesListAdapter(getContext(), images, imageDeletable);
                    gridView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            dismissProgress();
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds two parallel lists: contacts, headed by an entry made from the customer's own fields,
     * and display names in the same order, so a dialog position indexes the matching contact. With
     * only that one entry it goes straight to the email screen, and with more a chooser is shown.
     * With no customer both lists stay empty and the chooser opens with no entries.
     */
    private void getCustomerContact() {
        try {
            ArrayList<CustomerContact> finalCustomerContacts = null;
            ArrayList<String> customerContactsNames = new ArrayList<>();

            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomerContacts() != null) {
                    // Copied so that inserting the customer entry at index 0 does not change the
                    // customer's own contact list.
                    finalCustomerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());

                    for (CustomerContact customerContact : finalCustomerContacts) {
                        customerContactsNames.add(customerContact.getFirst_name() + " " + customerContact.getLast_name());
                    }
                } else {
                    finalCustomerContacts = new ArrayList<>();
                }

                CustomerContact customerContact = new CustomerContact();
                customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
                customerContact.setLast_name(booking.getCustomer().getLast_name1());
                customerContact.setPhone1(booking.getCustomer().getPhone1());
                customerContact.setPhone2(booking.getCustomer().getPhone2());
                customerContact.setPhone3(booking.getCustomer().getPhone3());
                customerContact.setMobile1(booking.getCustomer().getMobile1());
                customerContact.setMobile2(booking.getCustomer().getMobile2());
                customerContact.setMobile3(booking.getCustomer().getMobile3());
                customerContact.setEmail1(booking.getCustomer().getEmail1());
                customerContact.setEmail2(booking.getCustomer().getEmail2());
                customerContact.setEmail3(booking.getCustomer().getEmail3());

                // The entry built from the customer record carries id -1.
                customerContact.setId(-1);

                // Inserting at index 0 in both lists keeps them aligned: with stored contacts A
                // and B, names become [customer, A, B] and contacts [customer entry, A, B], so
                // tapping position 2 emails B.
                finalCustomerContacts.add(0, customerContact);
                customerContactsNames.add(0, booking.getCustomer().getName());
            }

            if (customerContactsNames.size() == 1) {
                if (finalCustomerContacts != null && finalCustomerContacts.size() != 0) {
                    openEmailPhotoDialog(finalCustomerContacts.get(0));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                builder.setTitle(MainApplication.sLastActivity.getString(R.string.select_customer));

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                        MainApplication.sLastActivity,
                        R.layout.simple_selectable_list_item,
                        customerContactsNames
                );

                // A second local is needed because the anonymous listener can only capture
                // effectively final variables, and finalCustomerContacts is reassigned above.
                ArrayList<CustomerContact> finalCustomerContacts1 = finalCustomerContacts;
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalCustomerContacts1 != null) {
                            openEmailPhotoDialog(finalCustomerContacts1.get(which));
                        }
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts SendEmailPhotosOfJobsActivity only when online, passing the contact's first email and
     * full name; offline it just shows the no-connection message.
     */
    private void openEmailPhotoDialog(CustomerContact customerContact) {
        if (MainApplication.isConnected) {
            Intent intent = new Intent(MainApplication.sLastActivity, SendEmailPhotosOfJobsActivity.class);
            // This sends the id of the booking shown, which is set even when the fragment was
            // recreated without the id from newInstance.
            intent.putExtra("booking_id", booking.getId());
            intent.putExtra("to_emails", customerContact.getEmail1());
            intent.putExtra("to_name", customerContact.getFirst_name() + " " + customerContact.getLast_name());
            startActivity(intent);
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Called by the swipe gesture; the spinner stays visible until updatedData calls
     * onLoadComplete.
     */
    private void refresh() {
        updatedData();
    }

    /**
     * Touches a view, so it must run on the UI thread, as it does from updatedData's posted
     * runnable.
     */
    private void onLoadComplete() {
        srl_photos_fragment.setRefreshing(false);
    }

    /**
     * Posted through the last active activity so it can be called from the worker thread; the
     * gridView check skips it before the view exists, and disabling the email button blocks
     * emailing during a load.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gridView != null) {
                            gridView.setVisibility(View.GONE);
                            ll_pb_loading_photos.setVisibility(View.VISIBLE);
                            tv_email_photos.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * The email button is enabled only when at least one image is listed, so an empty or failed
     * load leaves it disabled.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gridView != null) {
                            gridView.setVisibility(View.VISIBLE);
                            ll_pb_loading_photos.setVisibility(View.GONE);
                            if (images != null && !images.isEmpty()) {
                                tv_email_photos.setEnabled(true);
                            } else {
                                tv_email_photos.setEnabled(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Runs the full sync on a worker thread; a sync failure is reported but the UI step still
     * runs, so the spinner stops whenever a last activity exists. The booking is reloaded from the
     * database by id after the sync, and with no host callback only the spinner is stopped.
     */
    public void updatedData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.getSyncData();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bookingDetailsCallBack != null) {
                                bookingDetailsCallBack.refreshBooking(Booking.getByID(booking.getId()));
                            }
                            onLoadComplete();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Cancelled results return early, which also skips the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CAMERA) {
            if (data != null) {
                Image image;
                ArrayList<ImageRequestObjectBookingDetails> images_ = (ArrayList<ImageRequestObjectBookingDetails>) data.getSerializableExtra("images");

                if (images_ != null) {
                    for (int i = 0; i < images_.size(); i++) {
                        image = new Image();
                        image.setBooking(booking);
                        // Image type and service arrive as strings and are parsed as integers; a
                        // non-numeric value throws NumberFormatException here.
                        image.setTag(Integer.parseInt(images_.get(i).getImageType()));
                        image.setIslocal(true);
                        image.setImagePath(images_.get(i).getImageFile());
                        // A null comment is stored as an empty string.
                        image.setImageComment(images_.get(i).getComment() != null ? images_.get(i).getComment() : "");
                        // An empty or null service string leaves the image's service unset.
                        if (images_.get(i).getService() != null && !images_.get(i).getService().equalsIgnoreCase("")) {
                            image.setService(Integer.parseInt(images_.get(i).getService()));
                        }

                        // Count is 1 when there is a non-empty comment and 0 otherwise, so a
                        // comment of "" gives 0.
                        if (images_.get(i).getComment() != null && !images_.get(i).getComment().equalsIgnoreCase("")) {
                            image.setCount(1);
                        } else {
                            image.setCount(0);
                        }

                        image.setCreatedBy(MainApplication.getLoginUser().getUsername());
                        image.setImageCreated(new Date());
                        // Added to the same list the adapter shows, then reported to the host so
                        // it can track the new image.
                        this.images.add(image);
                        if (imageDeletable != null) {
                            imageDeletable.AddImage(image);
                        }
                    }

                    // adapter is still null when setImage never built one, for example offline or
                    // after an empty server result, so a new one is attached to the grid.
                    if (adapter == null) {
                        adapter = new BookingDetailsImagesListAdapter(getContext(), images, imageDeletable);
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    is_from_onActivityResult = true;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs before onCreate, so both callbacks are in place before any fetch or refresh uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImageBookingDetailsCallBack) {
            imageDeletable = (ImageBookingDetailsCallBack) context;
        }
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            bookingDetailsCallBack = (BookingDetailsAddEditActionsCallBack) context;
        }
    }

    /**
     * Recovers the booking the same way as onCreateView but does not refetch images, so the grid
     * keeps what it has.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (booking == null) {
            if (booking_id != null) {
                booking = Booking.getByID(booking_id);
            } else {
                startActivity(new Intent(getContext(), ContractorDashBoardNew.class));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }
}
