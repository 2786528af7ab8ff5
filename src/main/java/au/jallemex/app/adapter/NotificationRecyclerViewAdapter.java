/*
 * Binds notification rows: HTML text, a relative age, an optional photo grid and a swipe-reveal
 * accept/decline panel unlocked for job requests still pending for the logged-in contractor. A row
 * tap dispatches on item type and title to booking, invoice, estimate, complaint, discussion or
 * repeated-booking screens, and usually reports the notification read through
 * NotificationActivity. When a record is missing locally, helpers show the row's progress view,
 * fetch by id on a background thread and save the bookings. They then hop to the main looper to
 * query again and navigate. Accept and reject taps pass the result and the shared swipe helper to
 * the activity.
 */
package au.jallemex.app.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.activity.ComplaintsActivity;
import au.jallemex.app.activity.ContractorMessagesActivity;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.activity.JobRequestRepeatedBookingsActivity;
import au.jallemex.app.activity.NotificationActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;
import au.jallemex.app.view.SwipeRevealLayout;
import au.jallemex.app.view.ViewBinderHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every row uses the single DetailsViewHolder type; the cast at the top of onBindViewHolder relies
 * on onCreateViewHolder never returning anything else.
 */
public class NotificationRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Notifications in display order; each index here must line up with the same index in
     * isAccepted, which onBindViewHolder reads at the same position. A null list makes
     * getItemCount report zero.
     */
    private List<AllNotification> objects;
    /**
     * Per-position swipe state read by onBindViewHolder: 1 shows the accepted label and locks
     * swipe, 0 hides the label and locks swipe, and any other value falls through to the title and
     * booking checks. It must be at least as long as objects; a shorter list throws inside the
     * bind's try block and leaves the rest of that row unbound.
     */
    private ArrayList<Integer> isAccepted;
    /**
     * One swipe helper for the whole list; every call on it in this adapter is keyed by
     * notification id, and the same instance is handed to the activity after an accept or reject.
     */
    private final ViewBinderHelper binderHelper;
    /**
     * Hosting screen that receives setAccepted and setRejected results and supplies the fragment
     * manager and finishing check for the attendance dialog; other navigation goes through
     * MainApplication.sLastActivity instead.
     */
    private NotificationActivity activity;

    /**
     * The list references are stored as given, so later changes the caller makes to them are what
     * the next bind sees, once the adapter is notified.
     */
    public NotificationRecyclerViewAdapter(List<AllNotification> objects, NotificationActivity activity, ArrayList<Integer> isAccepted) {
        binderHelper = new ViewBinderHelper();
        this.activity = activity;
        this.objects = objects;
        this.isAccepted = isAccepted;
        binderHelper.setOpenOnlyOne(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context and passes the parent with attachToRoot false, so
        // the row gets layout params from the RecyclerView without being added to it here;
        // RecyclerView attaches it itself.
        return new DetailsViewHolder(LayoutInflater.from(MainApplication.getContext())
                .inflate(R.layout.list_item_notification, parent, false));
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only hands a
     * recycled holder back to the same position, and onCreateViewHolder runs for any position that
     * has no cached holder of its type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {
        final DetailsViewHolder viewHolder = (DetailsViewHolder) v;
        // A null entry leaves the holder as its previous bind left it; everything after this check
        // sits in one try block, so a failure at any step skips the remaining steps for this row.
        final AllNotification notification = objects.get(position);
        if (notification != null) {
            try {
                // Read rows get a white background and regular date font, unread rows a light blue
                // background and bold font; the Typeface is loaded from the assets of
                // MainApplication.sLastActivity on every bind.
                if (notification.isRead()) {
                    viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                    Typeface type = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Regular.ttf");
                    viewHolder.tvDate.setTypeface(type);
                } else {
                    viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_light_blue_2);
                    Typeface type = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Bold.ttf");
                    viewHolder.tvDate.setTypeface(type);
                }

                // Registers this row's swipe layout under the notification id, the same id the
                // lockSwipe calls below use.
                binderHelper.bind(viewHolder.slAcceptDecline, notification.getNotification_id());

                // A non-null thumbnail list shows the photo grid even when it is empty; a null
                // list gets an empty adapter and the grid is hidden, clearing photos from an
                // earlier bind of this holder.
                if (notification.getThumbnails() != null) {
                    viewHolder.GVPhoto.setVisibility(View.VISIBLE);
                    viewHolder.GVPhoto.setAdapter(new NotificationPhotoViewAdapter(notification.getThumbnails()));
                } else {
                    viewHolder.GVPhoto.setAdapter(new NotificationPhotoViewAdapter(new ArrayList<>()));
                    viewHolder.GVPhoto.setVisibility(View.GONE);
                }

                // Known states come first: both 1 and 0 lock dragging in the layout and in the
                // helper, and differ only in whether the accepted label shows.
                if (isAccepted.get(position) == 1) {
                    viewHolder.accepted.setVisibility(View.VISIBLE);
                    viewHolder.slAcceptDecline.setLockDrag(true);
                    binderHelper.lockSwipe(notification.getNotification_id());

                } else if (isAccepted.get(position) == 0) {
                    viewHolder.accepted.setVisibility(View.GONE);
                    viewHolder.slAcceptDecline.setLockDrag(true);
                    binderHelper.lockSwipe(notification.getNotification_id());

                } else {
                    // Unknown state: the label is hidden, and the title and local booking decide
                    // whether dragging is allowed. Informational titles, and notifications whose
                    // booking is not in the local database, are locked at once; for the rest the
                    // booking is read again below.
                    viewHolder.accepted.setVisibility(View.GONE);
                    // Swipe to accept/decline only for job requests still pending for this contractor
                    if (notification.getTitle().trim().equalsIgnoreCase("Payment Made To Contractor") ||
                            notification.getTitle().trim().equalsIgnoreCase("new contractor discussion") ||
                            notification.getTitle().trim().equalsIgnoreCase("booking deleted") ||
                            notification.getTitle().trim().equalsIgnoreCase("new complaint") ||
                            notification.getTitle().trim().equalsIgnoreCase("Booking discussion for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("inquiry discussion for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("invoice discussion for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("complaint discussion for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("estimate discussion for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("invoice email to client") ||
                            notification.getTitle().trim().equalsIgnoreCase("subscriber phone request") ||
                            notification.getTitle().trim().equalsIgnoreCase("estimate email to client") ||
                            notification.getTitle().trim().equalsIgnoreCase("booking deleted forever") ||
                            notification.getTitle().trim().equalsIgnoreCase("booking cancelled") ||
                            notification.getTitle().trim().equalsIgnoreCase("new sms for notification") ||
                            notification.getTitle().trim().equalsIgnoreCase("booking assigned to contractor") ||
                            notification.getTitle().trim().equalsIgnoreCase("inform office users booking assigned to contractor") ||
                            notification.getTitle().trim().equalsIgnoreCase("contractor rejected booking from another device") ||
                            notification.getTitle().trim().equalsIgnoreCase("previous day alarm") ||
                            Booking.getByID(notification.getBooking_id()) == null) {
                        viewHolder.slAcceptDecline.setLockDrag(true);
                        binderHelper.lockSwipe(notification.getNotification_id());
                    } else {
                        Booking booking = Booking.getByID(notification.getBooking_id());
                        if(booking != null){
                            // A booking flagged with getIs_change stays locked; the accept and
                            // decline taps show the acceptBookingFirst error for the same flag.
                            if(booking.getIs_change()){
                                viewHolder.accepted.setVisibility(View.GONE);
                                viewHolder.slAcceptDecline.setLockDrag(true);
                                binderHelper.lockSwipe(notification.getNotification_id());
                            } else if(booking.getBookingService() != null) {
                                // Set when the logged-in user's BookingService entry is neither
                                // accepted nor rejected, and the loop stops at the first such
                                // entry. Entries for other contractors are skipped, so a booking
                                // with no entry for this user leaves the flag false.
                                boolean isAcceptedOrReject = false;
                                for (BookingService bookingService : booking.getBookingService()) {
                                    if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                        if (!bookingService.getIs_accepted() && !bookingService.getIs_rejected()) {
                                            isAcceptedOrReject = true;
                                            break;
                                        }
                                    }
                                }

                                // The start defaults to the current time when booking_start is
                                // null; otherwise it is the time of the date returned by
                                // Utils.getFutureDate for this booking.
                                long bookingStartDate = Calendar.getInstance().getTimeInMillis();
                                if (booking.getBooking_start() != null) {
                                    Date date = Utils.getFutureDate(booking);
                                    bookingStartDate = date.getTime();
                                }
                                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

                                // setLockDrag(false) is reached only for a pending entry whose
                                // start is not earlier than now. Example: pending, start at 10:00,
                                // viewed at 09:30 gives an unlocked row; the same booking bound
                                // again at 10:01 is locked and the label hidden.
                                if (!isAcceptedOrReject || bookingStartDate < currentTimeMillis) {
                                    viewHolder.accepted.setVisibility(View.GONE);
                                    viewHolder.slAcceptDecline.setLockDrag(true);
                                    binderHelper.lockSwipe(notification.getNotification_id());
                                } else {
                                    viewHolder.slAcceptDecline.setLockDrag(false);
                                }
                            } else {
                                // A booking with a null service list has no entry that could be
                                // pending, so it is locked like an answered request.
                                viewHolder.accepted.setVisibility(View.GONE);
                                viewHolder.slAcceptDecline.setLockDrag(true);
                                binderHelper.lockSwipe(notification.getNotification_id());
                            }
                        } else {
                            viewHolder.accepted.setVisibility(View.GONE);
                            viewHolder.slAcceptDecline.setLockDrag(true);
                            binderHelper.lockSwipe(notification.getNotification_id());
                        }
                    }
                }

                // Decline tap reads the booking from the database again at tap time instead of
                // reusing the bind's copy, so the state at the moment of the tap decides. A
                // booking missing at tap time makes the tap do nothing.
                viewHolder.llCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Booking currentBooking = Booking.getByID(notification.getBooking_id());
                        if(currentBooking != null){
                            if(currentBooking.getIs_change()){
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), MainApplication.sLastActivity.getResources().getString(R.string.acceptBookingFirst));
                            } else {
                                // The reject request is given the decline button and its progress
                                // view; the row is then closed, locked against dragging and
                                // restyled as read.
                                new AcceptAndRejectHandler(notification.getBooking_id(), MainApplication.sLastActivity).rejectBooking(viewHolder.llCancel, viewHolder.llPbCancel);
                                binderHelper.closeLayout(notification.getNotification_id());
                                viewHolder.slAcceptDecline.setLockDrag(true);
                                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                Typeface type = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Regular.ttf");
                                viewHolder.tvDate.setTypeface(type);

                                // Every notification for the same booking is closed and locked in
                                // the helper, so other rows for that booking cannot be swiped to
                                // answer it again; each of those ids is also bound to this row's
                                // swipe layout.
                                for (int i = 0; i < objects.size(); i++) {
                                    if (objects.get(i).getBooking_id() == notification.getBooking_id()) {
                                        binderHelper.closeLayout(objects.get(i).getNotification_id());
                                        binderHelper.lockSwipe(objects.get(i).getNotification_id());
                                        binderHelper.bind(viewHolder.slAcceptDecline, objects.get(i).getNotification_id());
                                    }
                                }
                                // The activity receives both ids, the helper and the row view to
                                // record the rejection.
                                activity.setRejected(notification.getNotification_id(), notification.getBooking_id(), binderHelper, viewHolder.view);
                            }
                        }
                    }
                });

                // Accept tap mirrors the decline tap: the booking is read again, a getIs_change
                // booking gets the acceptBookingFirst error and a missing booking is ignored.
                viewHolder.llAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Booking currentBooking = Booking.getByID(notification.getBooking_id());
                        if(currentBooking != null) {
                            if (currentBooking.getIs_change()) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), MainApplication.sLastActivity.getResources().getString(R.string.acceptBookingFirst));
                            } else {
                                AcceptAndRejectHandler handler = new AcceptAndRejectHandler(notification.getBooking_id(), MainApplication.sLastActivity);
                                // The swipe layout is closed with animation before the accept
                                // request starts; unlike the decline path, other rows for the same
                                // booking are not locked here.
                                viewHolder.slAcceptDecline.close(true);
                                handler.acceptBooking(viewHolder.llAccept, viewHolder.llPbAccept, null);
                                activity.setAccepted(notification.getNotification_id(), notification.getBooking_id(), binderHelper, viewHolder.view);
                            }
                        }
                    }
                });

                // Row tap branches on item type, then on title. Many branches whiten the row and
                // call sendReadNotification only while online and only when the last activity is a
                // NotificationActivity; screens are started from MainApplication.sLastActivity.
                viewHolder.llRowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null item type makes the tap do nothing, as does any type without a
                        // case below.
                        if (notification.getItem_type() != null)
                            switch (notification.getItem_type()) {
                                case booking:
                                    // Booking discussion needs a connection at tap time;
                                    // openBookingDiscussion checks the connection again before
                                    // opening the screen.
                                    if (notification.getTitle().trim().equalsIgnoreCase("booking discussion for notification")) {
                                        if (MainApplication.isConnected) {
                                            openBookingDiscussion(viewHolder, notification, notification.getBooking_id());
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    } else if (notification.getTitle().trim().equalsIgnoreCase("Booking Paid") ||
                                            notification.getTitle().trim().equalsIgnoreCase("Payment Made To Contractor")) {
                                        // Paid-booking and contractor-payment notices open the
                                        // invoice linked to the booking id rather than the booking
                                        // itself.
                                        openInvoice(viewHolder, notification, notification.getBooking_id());
                                    } else if (notification.getTitle().trim().equalsIgnoreCase("complaint discussion for notification")) {
                                        // Complaint discussion is looked up by the notification's
                                        // item id, not its booking id.
                                        openBookingComplaintDiscussion(viewHolder, notification, notification.getItem_id());
                                    } else if (notification.getTitle().equalsIgnoreCase("booking deleted")) {
                                        // A deleted-booking notice marks itself read when online,
                                        // then shows the booking_deleted alert without navigating.
                                        if (MainApplication.isConnected) {
                                            if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                            }
                                        }
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                                    } else {
                                        // Other booking notices open booking details from the
                                        // local copy; with no local copy they fetch through
                                        // getData when online, or show the offline-mode alert.
                                        if (Booking.getByID(notification.getBooking_id()) != null) {
                                            viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                            if (MainApplication.isConnected) {
                                                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                }
                                            }
                                            Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            intent.putExtra("bookingID", notification.getBooking_id());
                                            MainApplication.sLastActivity.startActivity(intent);

                                        } else {
                                            if (MainApplication.isConnected) {
                                                getData(viewHolder, notification);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                                            }
                                        }
                                    }
                                    break;
                                // Invoice notices are routed by booking id, the same as the
                                // paid-booking titles above.
                                case invoice:
                                    openInvoice(viewHolder, notification, notification.getBooking_id());
                                    break;
                                case estimate:
                                    // Estimates are looked up locally by item id with no server
                                    // fetch; a missing estimate is treated as a deleted booking
                                    // but is still marked read.
                                    Estimate estimate = Estimate.getEstimateByID(notification.getItem_id());
                                    if (estimate != null) {
                                        // A field worker who is not shown billing info goes to the
                                        // estimate's booking instead; a missing booking counts as
                                        // id 0 and gets the booking_deleted alert. Users shown
                                        // billing info, and a null login user, open the estimate
                                        // screen.
                                        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                            if ((estimate.getBooking() == null ? 0 : estimate.getBooking().getId()) > 0) {
                                                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                                intent.putExtra("bookingID", estimate.getBooking().getId());
                                                MainApplication.sLastActivity.startActivity(intent);
                                            } else {
                                                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                                if (MainApplication.isConnected) {
                                                    if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                        ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                    }
                                                }
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                                            }
                                        } else {
                                            Intent intent = new Intent(MainApplication.sLastActivity, EstimatesDetailesActivity.class);
                                            intent.putExtra("estimateID", estimate.getId());
                                            MainApplication.sLastActivity.startActivity(intent);
                                        }
                                        // Runs after whichever screen or alert the branch above
                                        // chose, for every estimate found locally.
                                        viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                        if (MainApplication.isConnected) {
                                            if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                            }
                                        }
                                    } else {
                                        viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                        if (MainApplication.isConnected) {
                                            if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                            }
                                        }
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                                    }
                                    break;
                                // Complaint notices open either the complaint's discussion by item
                                // id or the booking's complaint list by booking id, depending on
                                // the title.
                                case complaint:
                                    if (notification.getTitle().trim().equalsIgnoreCase("complaint discussion for notification")) {
                                        openBookingComplaintDiscussion(viewHolder, notification, notification.getItem_id());
                                    } else {
                                        openBookingComplaints(viewHolder, notification);
                                    }
                                    break;
                                // The contractor payment title only whitens the row and marks it
                                // read; no screen opens.
                                case contractor:
                                    if (notification.getTitle().trim().equalsIgnoreCase("Payment Made To Contractor")) {
                                        viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                        if (MainApplication.isConnected) {
                                            if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                            }
                                        }
                                    } else {
                                        // Other contractor notices open the contractor messages
                                        // screen with no extras, only when online and the last
                                        // activity is a NotificationActivity; online with another
                                        // activity nothing happens, and offline shows the
                                        // no-connection message.
                                        if (MainApplication.isConnected) {
                                            if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                                ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                // open contractor discussion
                                                Intent intent = new Intent(MainApplication.sLastActivity, ContractorMessagesActivity.class);
                                                MainApplication.sLastActivity.startActivity(intent);
                                            }
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    }
                                    break;
                                // Alarm notices branch on exact titles compared without trimming;
                                // a title matching none of them does nothing.
                                case alarms:
                                    // Assignment alarms refresh from the server whenever online,
                                    // through the job-request endpoint in getData; offline they
                                    // fall back to the local booking if one exists, else the
                                    // offline-mode alert.
                                    if (notification.getTitle().equalsIgnoreCase("assignment method alarm")) {
                                        if (MainApplication.isConnected) {
                                            getData(viewHolder, notification);
                                        } else {
                                            if (Booking.getByID(notification.getBooking_id()) != null) {
                                                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                                if (MainApplication.isConnected) {
                                                    if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                        ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                    }
                                                }
                                                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                                intent.putExtra("bookingID", notification.getBooking_id());
                                                MainApplication.sLastActivity.startActivity(intent);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                                            }
                                        }
                                    } else if (notification.getTitle().equalsIgnoreCase("job assignment with repeat bookings") || notification.getTitle().equalsIgnoreCase("repeated bookings assigned to contractor")) {
                                        // Repeated-booking assignments need a connection and pass
                                        // the booking id as parent_id to the repeated bookings
                                        // screen.
                                        if (MainApplication.isConnected) {
                                            viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                            if (MainApplication.isConnected) {
                                                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                }
                                            }
                                            Intent intent = new Intent(MainApplication.sLastActivity, JobRequestRepeatedBookingsActivity.class);
                                            intent.putExtra("parent_id", notification.getBooking_id());
                                            MainApplication.sLastActivity.startActivity(intent);
                                        } else {
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    } else if (notification.getTitle().equalsIgnoreCase("booking assigned to contractor")) {
                                        // Assigned bookings open from the local copy when present;
                                        // otherwise they are fetched through getData, which also
                                        // picks the job-request endpoint for this title.
                                        if (Booking.getByID(notification.getBooking_id()) != null) {
                                            // open booking detailes
                                            viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                            if (MainApplication.isConnected) {
                                                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                }
                                            }
                                            Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            intent.putExtra("bookingID", notification.getBooking_id());
                                            MainApplication.sLastActivity.startActivity(intent);
                                        } else {
                                            if (MainApplication.isConnected) {
                                                getData(viewHolder, notification);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                                            }
                                        }
                                    } else if (notification.getTitle().equalsIgnoreCase("confirm attendance")) {
                                        // Confirm-attendance alarms always fetch the booking first
                                        // when online; getBookingsFromDatabase then shows the
                                        // attendance dialog instead of opening a screen.
                                        if (MainApplication.isConnected) {
                                            getData(viewHolder, notification);
                                        } else {
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getResources().getString(R.string.Offline_mode));
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                    }
                });

                // The previous-day alarm ignores the server text and builds its own: a bold title
                // with the date of booking_start in a colored font span, a line break, then the
                // content string.
                if (notification.getItem_type() == AllNotification.NotificationType.alarms && notification.getTitle().equalsIgnoreCase("previous day alarm")) {
                    String notificationText = "<strong>" + MainApplication.sLastActivity.getString(R.string.confirm_bookings_notification_title) + " <font color=\"#69bdaa\"> "
                            + NotificationUtils.getDateDayDisplay(notification.getBooking_start()) + "</font></strong><br>" + MainApplication.sLastActivity.getString(R.string.confirm_bookings_notification_content);
                    // The flags overload of Html.fromHtml exists from API 24; older devices use
                    // the three-argument form. Both pass ImageGetter so img tags resolve to
                    // drawable resources.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        viewHolder.tvNotification.setText(Html.fromHtml(notificationText, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null));
                    else
                        viewHolder.tvNotification.setText(Html.fromHtml(notificationText, new ImageGetter(), null));
                } else {
                    // Server text is reshaped for Html.fromHtml. Plus signs become %2B before
                    // Utils.decodeRequestObjects runs, the map-marker icon tag becomes an img
                    // whose src is the numeric id of ic_place for ImageGetter to parse back, and
                    // tabs are removed. Colored b and span tags become font tags, and every
                    // semicolon in the text is dropped. Example: span style="color:red;" ends up
                    // as font color="red".
                    String text = Utils.decodeRequestObjects(notification.getNotification_text().replaceAll("\\+", "%2B"))
                            .replace("<i class=\"fa fa-map-marker\"></i>", "<img src=\"" + R.drawable.ic_place + "\"/>")
                            .replace("\t", "").replace("<b style=\"color:", "<b><font color=\"")
                            .replace("</b>", "</font></b>").replace("<span", "<font").replace("</span>", "</font>").replace("style=\"color:", "color=\"")
                            .replace(";", "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewHolder.tvNotification.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null));
                    } else {
                        viewHolder.tvNotification.setText(Html.fromHtml(text, new ImageGetter(), null));
                    }
                }
                // Age is whole seconds from send_date to now, shown in the largest fitting unit
                // using 60, 3600, 86400, a 30-day month of 2592000 and a 365-day year of 31536000
                // seconds. A send_date at or after now shows the now string; a null send_date
                // throws here, leaving the date and panel height unset.
                long now = new Date().getTime() / 1000;
                long noti = notification.getSend_date().getTime() / 1000;
                long delta = now - noti;
                if (delta <= 0)
                    viewHolder.tvDate.setText(MainApplication.sLastActivity.getString(R.string.now_s));
                else if (delta < 60)
                    viewHolder.tvDate.setText(Math.round(delta) + " " + MainApplication.sLastActivity.getString(R.string.sec));
                else if (delta < 3600 && delta >= 60) {
                    // Minutes are rounded to nearest, and the singular string is used when the
                    // rounded value is at most 1. Example: 80 s is 1.33 and shows 1 with min; 90 s
                    // is 1.5, rounds to 2 and shows mins.
                    double mins = (double) delta / 60;
                    if (Math.round(mins) <= 1)
                        viewHolder.tvDate.setText(Math.round(mins) + " " + MainApplication.sLastActivity.getString(R.string.min));
                    else
                        viewHolder.tvDate.setText(Math.round(mins) + " " + MainApplication.sLastActivity.getString(R.string.mins));
                } else if (delta < 86400 && delta >= 3600) {
                    // Hours round the same way. Example: 5400 s is 1.5 hours and shows 2 with hrs;
                    // 3600 s shows 1 with hr.
                    double hours = (double) delta / 3600;
                    if (Math.round(hours) <= 1)
                        viewHolder.tvDate.setText(Math.round(hours) + " " + MainApplication.sLastActivity.getString(R.string.hr));
                    else
                        viewHolder.tvDate.setText(Math.round(hours) + " " + MainApplication.sLastActivity.getString(R.string.hrs));
                } else if (delta < 2592000 && delta >= 86400) {
                    // Days are 86400 s each. Example: 129600 s, 36 hours, is 1.5 and rounds up to
                    // 2 with days.
                    double d = (double) delta / 86400;
                    if (Math.round(d) <= 1)
                        viewHolder.tvDate.setText(Math.round(d) + " " + MainApplication.sLastActivity.getString(R.string.day));
                    else
                        viewHolder.tvDate.setText(Math.round(d) + " " + MainApplication.sLastActivity.getString(R.string.days));
                } else if (delta < 31536000 && delta >= 2592000) {
                    // Months are 30-day blocks. Example: 45 days is 3888000 s, 1.5 months, shown
                    // as 2; 360 days still shows 12 months because it is under 31536000 s.
                    double d = (double) delta / 2592000;
                    if (Math.round(d) <= 1)
                        viewHolder.tvDate.setText(Math.round(d) + " " + MainApplication.sLastActivity.getString(R.string.month));
                    else
                        viewHolder.tvDate.setText(Math.round(d) + " " + MainApplication.sLastActivity.getString(R.string.months));
                } else {
                    // Anything a year old or older shows the absolute send date through
                    // Utils.getDateTimeFormat.
                    viewHolder.tvDate.setText(Utils.getDateTimeFormat().format(notification.getSend_date()));
                }

                // Posted so it runs after layout, when the row has its measured height, and
                // stretches the accept/decline panel to that height; reading getHeight directly
                // during bind would see the height from before layout, which is 0 for a new row.
                viewHolder.view.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params;
                        params = viewHolder.llAcceptDecline.getLayoutParams();
                        params.height = viewHolder.view.getHeight();
                        viewHolder.llAcceptDecline.setLayoutParams(params);
                    }
                });

            } catch (Exception e) {
                // Any bind failure is reported to Crashlytics and printed, and the row keeps
                // whatever was set before the failing step.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (objects != null)
            return objects.size();
        return 0;
    }

    /**
     * Main-thread step after getData's fetch, deciding from the local database what the tap shows.
     * error_msg is the server's message, or an empty string when the response was unusable or gave
     * none.
     */
    private void getBookingsFromDatabase(final DetailsViewHolder viewHolder, AllNotification notification, String error_msg) {
        if (Booking.getByID(notification.getBooking_id()) != null) {
            // Confirm attendance shows PreviousDayJobAlarmDialog for this booking instead of a
            // screen; every other title opens booking details.
            if (notification.getTitle().equalsIgnoreCase("confirm attendance")) {
                PreviousDayJobAlarmDialog dialog = PreviousDayJobAlarmDialog.newInstance(null, notification.getBooking_id(), false, 0, true);
                // Skipped when the activity is finishing, since the fetch can complete after the
                // user has left the screen.
                if (!activity.isFinishing()) {
                    // Show confirm attendance dialog on notification click directly
                    dialog.show(activity.getSupportFragmentManager(), "AttendingNotAttending");
                }
            } else {
                Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", notification.getBooking_id());
                MainApplication.sLastActivity.startActivity(intent);
            }
            // Whichever was shown, the row is whitened and marked read while online.
            viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
            if (MainApplication.isConnected) {
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            }
        } else {
            // Mark as read even though the booking could not be loaded
            if (MainApplication.isConnected) {
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            }

            // Job-request titles show the server message in a snack bar on the row, which is empty
            // if the response had none; other titles show the booking_deleted alert.
            if (notification.getTitle().equalsIgnoreCase("assignment method alarm") || notification.getTitle().equalsIgnoreCase("booking assigned to contractor")) {
                MsgWrapper.showSnackBar(viewHolder.llRowContainer, error_msg);
            } else {
                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
            }
        }
    }

    /**
     * Fetches one booking by the notification's booking id on a new thread, then finishes on the
     * main thread. The progress view is shown and the row disabled first, and dismissProgress
     * re-enables it after getBookingsFromDatabase has run.
     */
    private void getData(final DetailsViewHolder viewHolder, final AllNotification notification) {
        showProgress(viewHolder.llEdit, viewHolder.llRowContainer);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final GetAllBookingResponse iphoneDataResponse;
                // Assignment alarms and assigned-booking notices use the job-request endpoint;
                // every other caller uses the generic by-id lookup.
                if (notification.getTitle().equalsIgnoreCase("assignment method alarm") || notification.getTitle().equalsIgnoreCase("booking assigned to contractor")) {
                    iphoneDataResponse = RequestWrapper.getDataByIDJobRequestNotification(Utils.DiscussionType.booking, notification.getBooking_id());
                } else {
                    iphoneDataResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, notification.getBooking_id());
                }
                String error_msg = "";
                // Only an authorized response is used: its message becomes error_msg and a
                // non-empty booking list is saved before the main-thread step reads the database.
                // A null or unauthorized response saves nothing, so the following lookup finds no
                // booking unless one was stored earlier.
                if (iphoneDataResponse != null && iphoneDataResponse.getAuthrezed()) {
                    if (iphoneDataResponse.getMsg() != null)
                        error_msg = iphoneDataResponse.getMsg();
                    GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = iphoneDataResponse.getResultAllBookingObject();
                    if (resultAllBookingObject != null) {
                        ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                        if (bookings != null && bookings.size() > 0) {
                            Booking.saveBookings(bookings);
                        }
                    }
                }
                // Copied into a final local so the anonymous Handler can capture it.
                final String finalError_msg = error_msg;
                // Created on the worker thread but bound to the main looper, so handleMessage runs
                // on the UI thread where row views and dialogs may be touched.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        getBookingsFromDatabase(viewHolder, notification, finalError_msg);
                        dismissProgress(viewHolder.llEdit, viewHolder.llRowContainer);
                    }
                };
                // An empty message is enough; handleMessage does not read its content.
                handler.sendMessage(handler.obtainMessage());
            }
        });
        thread.start();
    }

    /**
     * Opens the booking's discussion screen, fetching the booking first if it is not stored
     * locally. The screen opens only while online and once the booking exists locally; otherwise
     * the no-connection message or the booking_deleted alert is shown.
     */
    private void openBookingDiscussion(final DetailsViewHolder viewHolder, AllNotification notification, final int booking_id) {
        if (Booking.getByID(booking_id) == null) {
            showProgress(viewHolder.llEdit, viewHolder.llRowContainer);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker thread because the booking may have been saved
                    // between the tap and this run. Offline, only the offline-bookings message is
                    // raised and nothing is fetched.
                    if (Booking.getByID(booking_id) == null) {
                        if (MainApplication.isConnected) {
                            GetAllBookingResponse iphoneDataResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, booking_id);
                            if (iphoneDataResponse != null && iphoneDataResponse.getAuthrezed()) {
                                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = iphoneDataResponse.getResultAllBookingObject();
                                if (resultAllBookingObject != null) {
                                    ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }
                        } else
                            MsgWrapper.MsgInternetIsOfflineBookings();
                    }
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Read again after the save; if the server returned nothing usable
                            // this still finds no booking and shows booking_deleted.
                            if (Booking.getByID(booking_id) != null) {
                                if (MainApplication.isConnected) {
                                    Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                                    intent.putExtra("type", "booking");
                                    intent.putExtra("type_id", booking_id);
                                    MainApplication.sLastActivity.startActivity(intent);
                                    viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                    if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                        ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                    }
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                            }
                            dismissProgress(viewHolder.llEdit, viewHolder.llRowContainer);
                        }
                    };
                    handler.sendMessage(handler.obtainMessage());
                }
            });
            thread.start();
        } else {
            // Local booking path: no fetch and no progress view, and the row is marked read when
            // the screen opens.
            if (MainApplication.isConnected) {
                Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                intent.putExtra("type", "booking");
                intent.putExtra("type_id", booking_id);
                MainApplication.sLastActivity.startActivity(intent);
                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * Opens the invoice for a booking. The invoice is looked up by booking id; when absent, the
     * booking data is fetched by booking id and saved, and the invoice lookup is repeated on the
     * main thread.
     */
    private void openInvoice(final DetailsViewHolder viewHolder, AllNotification notification, final int booking_id) {
        if (Invoice.getInvoiceByBookingID(booking_id) == null) {
            showProgress(viewHolder.llEdit, viewHolder.llRowContainer);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Invoice.getInvoiceByBookingID(booking_id) == null) {
                        if (MainApplication.isConnected) {
                            GetAllBookingResponse iphoneDataResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, booking_id);
                            if (iphoneDataResponse != null && iphoneDataResponse.getAuthrezed()) {
                                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = iphoneDataResponse.getResultAllBookingObject();
                                if (resultAllBookingObject != null) {
                                    ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }
                        } else
                            MsgWrapper.MsgInternetIsOfflineBookings();
                    }
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                super.handleMessage(msg);
                                // The whole main-thread step is wrapped so an exception is printed
                                // instead of being thrown on the UI thread.
                                Invoice invoice = Invoice.getInvoiceByBookingID(booking_id);

                                if (invoice != null) {
                                    if (MainApplication.isConnected) {
                                        // Field workers not shown billing info go to booking
                                        // details. Otherwise an invoice with a merged_invoice_id
                                        // other than 0 shows the part_of_merged_invoce snack bar
                                        // instead of opening; on this path the row is marked read
                                        // only when the invoice screen opens.
                                        if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                            Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            intent.putExtra("bookingID", booking_id);
                                            MainApplication.sLastActivity.startActivity(intent);
                                        } else {
                                            if (invoice.getMerged_invoice_id() == 0) {
                                                Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                                                intent.putExtra("invoiceID", invoice.getId());
                                                MainApplication.sLastActivity.startActivity(intent);
                                                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                                }
                                            } else {
                                                MsgWrapper.showSnackBar(viewHolder.slAcceptDecline, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                                            }
                                        }
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                } else {
                                    // No invoice after the fetch shows the
                                    // Booking_invooice_deleted alert.
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.Booking_invooice_deleted));
                                }
                                dismissProgress(viewHolder.llEdit, viewHolder.llRowContainer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    handler.sendMessage(handler.obtainMessage());
                }
            });
            thread.start();
        } else {
            // Local invoice path: the same routing, but the row is whitened and marked read
            // whenever online, including the booking-details and merged-invoice cases.
            if (MainApplication.isConnected) {
                if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                    Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                    intent.putExtra("bookingID", booking_id);
                    MainApplication.sLastActivity.startActivity(intent);
                } else {
                    // Looked up again inside this branch; a null result opens nothing, but the row
                    // is still marked read below.
                    Invoice invoice = Invoice.getInvoiceByBookingID(booking_id);
                    if (invoice != null) {
                        if (invoice.getMerged_invoice_id() == 0) {
                            Intent intent = new Intent(MainApplication.sLastActivity, InvoicesDetailesActivity.class);
                            intent.putExtra("invoiceID", invoice.getId());
                            MainApplication.sLastActivity.startActivity(intent);
                        } else {
                            MsgWrapper.showSnackBar(viewHolder.slAcceptDecline, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                        }
                    }
                }
                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * Opens a complaint's message screen. Presence is checked with the notification's item id
     * while the fetch uses complaint_id; both callers in this adapter pass the item id, so the two
     * agree.
     */
    private void openBookingComplaintDiscussion(final DetailsViewHolder viewHolder, AllNotification notification, final int complaint_id) {
        if (Complaint.getComplaintByID(notification.getItem_id()) == null) {
            showProgress(viewHolder.llEdit, viewHolder.llRowContainer);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Complaint.getComplaintByID(notification.getItem_id()) == null) {
                        if (MainApplication.isConnected) {
                            // Fetched with the complaint discussion type; the response's booking
                            // list is what gets saved, and the complaint is then read again
                            // locally.
                            GetAllBookingResponse iphoneDataResponse = RequestWrapper.getDataByID(Utils.DiscussionType.complaint, complaint_id);
                            if (iphoneDataResponse != null && iphoneDataResponse.getAuthrezed()) {
                                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = iphoneDataResponse.getResultAllBookingObject();
                                if (resultAllBookingObject != null) {
                                    ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }
                        } else
                            MsgWrapper.MsgInternetIsOfflineBookings();
                    }
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A complaint still missing after the fetch shows the
                            // complaint_deleted alert.
                            Complaint complaint = Complaint.getComplaintByID(notification.getItem_id());
                            if (complaint != null) {
                                if (MainApplication.isConnected) {
                                    Intent intent = new Intent(MainApplication.sLastActivity, ComplaintMessagesActivity.class);
                                    intent.putExtra("complaintID", complaint.getId());
                                    MainApplication.sLastActivity.startActivity(intent);
                                    viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                    if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                        ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                    }
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.complaint_deleted));
                            }
                            dismissProgress(viewHolder.llEdit, viewHolder.llRowContainer);
                        }
                    };
                    handler.sendMessage(handler.obtainMessage());
                }
            });
            thread.start();
        } else {
            // Local complaint path opens ComplaintMessagesActivity with the complaint's own id and
            // marks the row read while online.
            if (MainApplication.isConnected) {
                Complaint complaint = Complaint.getComplaintByID(notification.getItem_id());
                if (complaint != null) {
                    Intent intent = new Intent(MainApplication.sLastActivity, ComplaintMessagesActivity.class);
                    intent.putExtra("complaintID", complaint.getId());
                    MainApplication.sLastActivity.startActivity(intent);
                }
                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * Opens the complaint list for the notification's booking, keyed by booking id; the fetch,
     * offline and missing-booking handling follow openBookingDiscussion, with ComplaintsActivity
     * as the target.
     */
    private void openBookingComplaints(final DetailsViewHolder viewHolder, final AllNotification notification) {
        if (Booking.getByID(notification.getBooking_id()) == null) {
            showProgress(viewHolder.llEdit, viewHolder.llRowContainer);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Booking.getByID(notification.getBooking_id()) == null) {
                        if (MainApplication.isConnected) {
                            GetAllBookingResponse iphoneDataResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, notification.getBooking_id());
                            if (iphoneDataResponse != null && iphoneDataResponse.getAuthrezed()) {
                                GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = iphoneDataResponse.getResultAllBookingObject();
                                if (resultAllBookingObject != null) {
                                    ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }
                        } else
                            MsgWrapper.MsgInternetIsOfflineBookings();
                    }
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (Booking.getByID(notification.getBooking_id()) != null) {
                                if (MainApplication.isConnected) {
                                    Intent intent = new Intent(MainApplication.sLastActivity, ComplaintsActivity.class);
                                    intent.putExtra("bookingID", notification.getBooking_id());
                                    MainApplication.sLastActivity.startActivity(intent);
                                    viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                                    if (MainApplication.sLastActivity instanceof NotificationActivity) {
                                        ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                                    }
                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                            }
                            dismissProgress(viewHolder.llEdit, viewHolder.llRowContainer);
                        }
                    };
                    handler.sendMessage(handler.obtainMessage());
                }
            });
            thread.start();
        } else {
            if (MainApplication.isConnected) {
                Intent intent = new Intent(MainApplication.sLastActivity, ComplaintsActivity.class);
                intent.putExtra("bookingID", notification.getBooking_id());
                MainApplication.sLastActivity.startActivity(intent);
                viewHolder.slAcceptDecline.setBackgroundResource(R.color.color_white);
                if (MainApplication.sLastActivity instanceof NotificationActivity) {
                    ((NotificationActivity) MainApplication.sLastActivity).sendReadNotification(notification);
                }
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * Resolves img sources for Html.fromHtml by treating src as an integer drawable resource id,
     * as written by the marker replacement in onBindViewHolder, and loading it as a vector
     * drawable.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawableResult = null;
            try {
                // A non-numeric src or an unknown id is logged and null is returned, so
                // Html.fromHtml gets no drawable from this getter for that image.
                int drawableResourceId = Integer.parseInt(source);
                drawableResult = VectorDrawableCompat.create(MainApplication.getContext()
                                .getResources(), drawableResourceId,
                                null);
                // Bounds are set to the intrinsic size so the image span has an area to draw in; a
                // new drawable's bounds are empty until set.
                if (drawableResult != null) {
                    drawableResult.setBounds(0, 0, drawableResult.getIntrinsicWidth(),
                            drawableResult.getIntrinsicHeight());
                }
            } catch (Resources.NotFoundException ex) {
                Log.e("log_tag", "Image not found. Check the ID.", ex);
            } catch (NumberFormatException ex) {
                Log.e("log_tag", "Source string not a valid resource ID.", ex);
            }
            return drawableResult;
        }
    }

    /**
     * Holds the row's looked-up views so binds do not search the hierarchy again. llEdit is the
     * progress view toggled by showProgress and dismissProgress, and llRowContainer is the tap
     * target they disable and enable.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tvNotification, tvDate, accepted;
        ViewGroup llEdit, llCancel, llAccept, llPbAccept, llPbCancel, rlRowText,
                flAcceptDecline, flCell, llRowContainer, llAcceptDecline;
        SwipeRevealLayout slAcceptDecline;
        GridView GVPhoto;
        View view;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            llEdit = (ViewGroup) itemView.findViewById(R.id.list_item_notification_ll_edit);
            llAcceptDecline = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llAcceptDecline);
            GVPhoto = (GridView) itemView.findViewById(R.id.GVPhoto);
            tvNotification = (TextView) itemView.findViewById(R.id.txt_notification);
            tvDate = (TextView) itemView.findViewById(R.id.txt_date);
            accepted = (TextView) itemView.findViewById(R.id.accepted);
            llAccept = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llAccept);
            llPbAccept = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llPbAccept);
            llCancel = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llCancel);
            llPbCancel = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llPbCancel);
            llRowContainer = (ViewGroup) itemView.findViewById(R.id.list_item_notification_llRowContainer);
            slAcceptDecline = (SwipeRevealLayout) itemView.findViewById(R.id.list_item_notification_slAcceptDecline);
            flAcceptDecline = (ViewGroup) itemView.findViewById(R.id.list_item_notification_flAcceptDecline);
            flCell = (ViewGroup) itemView.findViewById(R.id.list_item_notification_flCell);
            rlRowText = (ViewGroup) itemView.findViewById(R.id.list_item_notification_rlRowText);
        }
    }

    /**
     * Shows the progress view and disables the row so a second tap cannot start another fetch
     * while one runs. Posted through runOnUiThread so any thread may call it; with no last
     * activity it does nothing.
     */
    private void showProgress(final View viewGroup, final View ll_details) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.VISIBLE);
                        }
                        if (ll_details != null) {
                            ll_details.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverse of showProgress; each fetch path above calls it from its main-thread handler after
     * navigation is decided.
     */
    private void dismissProgress(final View viewGroup, final View ll_details) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.GONE);
                        }
                        if (ll_details != null) {
                            ll_details.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
