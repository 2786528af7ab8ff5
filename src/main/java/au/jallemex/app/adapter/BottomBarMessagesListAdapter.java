/*
 * Feeds a RecyclerView with a message list whose row 0 is a contractor-discussion header card and
 * whose later rows are cards for bookings, complaints, estimates and invoices. When the list is
 * not empty, the constructor makes sure a contractor_discussion entry sits at index 0. It also
 * starts a background request for the contractor discussion, which the header's click later passes
 * on. Binding fills each card from its DiscussionByContractorObjectResult, picks regular or
 * heavier fonts by whether the logged-in user's id is in the comma-separated seen list, and
 * attaches a click listener for each type. A click opens the matching screen at once when the
 * record is already stored locally; otherwise it shows the row's progress group, fetches and saves
 * data on a worker thread, and then returns to the main thread through a Handler to open the
 * screen or show a deleted-record alert. sparseEnableDisableArray remembers which positions are
 * loading, so rebinding a recycled view restores that state.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ComplaintMessagesActivity;
import au.jallemex.app.activity.ContractorMessagesActivity;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContractorDiscussionResponse;
import au.jallemex.app.api.respone.DiscussionByContractorObjectResult;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * There are two view types: 0 for the header at position 0 and 1 for every other position. The
 * list is shared with the caller, because the constructor stores and may modify the same List
 * instance.
 */
@SuppressWarnings("NullableProblems")
public class BottomBarMessagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type returned for position 0. onCreateViewHolder tests against the literal 0, so both
     * must keep the same value.
     */
    private final int VIEW_TOP = 0;
    /**
     * Set by the worker thread started in getContractorDiscussion and read when the header is
     * clicked. It is null until that request returns, and stays null if the request throws.
     */
    private ContractorDiscussionResponse aContractorDiscussionResponse;
    /**
     * Used for string resources, colours and font assets. Inflation and screen launches go through
     * MainApplication.sLastActivity instead.
     */
    private Activity context;
    /**
     * Row data: index 0 is the header entry, and each later index maps one-to-one to an adapter
     * position.
     */
    private List<DiscussionByContractorObjectResult> mDataSet = new ArrayList<>();
    /**
     * Request code passed with the header's startActivityForResult, so the launching activity can
     * tell this result apart when it comes back.
     */
    private int REQUEST_CONTRACTOR_DISCUSSION = 333;
    /**
     * Maps an adapter position to a loading flag, which is true between showRingProgress and
     * dismissRingProgress for that position. onBindViewHolder reads it, so a recycled view shows
     * the progress group and a disabled card only for rows that are still loading.
     */
    private SparseBooleanArray sparseEnableDisableArray = new SparseBooleanArray();

    /**
     * Adapter constructor.
     *
     * @param mDataSet - list of discussions.
     */
    public BottomBarMessagesListAdapter(List<DiscussionByContractorObjectResult> mDataSet, Activity context) {
        // Keeps the caller's list itself, not a copy, so the header insertion below also shows up
        // in the caller's list.
        this.mDataSet = mDataSet;
        this.context = context;
        // An empty list gets no header entry, so getItemCount returns 0 and not even the header
        // row with its no-data panel is shown.
        if(!mDataSet.isEmpty()) {
            // Example: for [booking, invoice], a blank contractor_discussion entry is inserted,
            // giving [header, booking, invoice]. A list that already starts with a
            // contractor_discussion entry is left unchanged, so a second adapter built over the
            // same list adds no second header.
            if (mDataSet.get(0).getType() != Utils.DiscussionType.contractor_discussion) {
                DiscussionByContractorObjectResult aDiscussion = new DiscussionByContractorObjectResult();
                aDiscussion.setType(Utils.DiscussionType.contractor_discussion);
                this.mDataSet.add(0, aDiscussion);
            }
        }
        // Started after the header entry is in place. It runs alongside the first binds and does
        // not notify the adapter when it completes.
        getContractorDiscussion();
    }

    /**
     * Fetches page 1 of the contractor discussions on a new thread and keeps the response for the
     * header click.
     */
    private void getContractorDiscussion() {
        new Thread(new Runnable() {
            @Override public void run() {
                try{
                    // Written from the worker thread with no synchronization. The header click on
                    // the main thread sees whatever value is there at tap time.
                    aContractorDiscussionResponse = RequestWrapper.getAllContractorDiscussionsByPageNumber(1);
                } catch (Exception e){
                    // Failures are reported to Crashlytics, and the field keeps its previous
                    // value, which is null on the first call.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * viewType 0 inflates the header layout into a TopViewHolder; any other value inflates the
     * booking-row layout into a DetailsViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            // Inflates with the last recorded activity as context, not the adapter's context
            // field.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_office_messages_list, parent, false);
            holder = new TopViewHolder(view);
        } else {
            // Detail rows of all four types share this one layout; the per-type differences are
            // applied during binding.
            View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_booking_messages_list, parent, false);
            holder = new DetailsViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, whatever the type of the entry stored there; positions 1
        // and up always use the detail layout.
        if (position == 0) {
            return VIEW_TOP;
        } else {
            return 1;
        }
    }

    /**
     * Binds by holder class rather than by position. item is the position, so for the header it is
     * 0 and mDataSet.get(item) is the header entry.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int item) {
        if (holder instanceof TopViewHolder) { //binding top data.
            // The trading name is used when present; otherwise the registered company name is
            // shown.
            if (MainApplication.getLoginUser().getCompany_trading_name() != null) {
                ((TopViewHolder) holder).tvCompanyName.setText(MainApplication.getLoginUser().getCompany_trading_name());
            } else {
                ((TopViewHolder) holder).tvCompanyName.setText(MainApplication.getLoginUser().getCompany_name());
            }
            // The time is shown only when the header entry has a creation date and is a
            // contractor_discussion. Otherwise tvTime keeps whatever text it already had, which on
            // a recycled view may be stale.
            if(mDataSet.get(0).getCreated()!=null) {
                if (mDataSet.get(item).getType() == Utils.DiscussionType.contractor_discussion)
                    ((TopViewHolder) holder).tvTime.setText(Utils.getTimeMessages(mDataSet.get(0).getCreated().getTime()));
            }
            // Default preview text, used when the header entry has no sender name or is not a
            // contractor_discussion.
            String sMessageFrom = MainApplication.sLastActivity.getResources().getString(R.string.bottom_bar_messages_no_messages_txt); //default message.
            // Builds "Sender: text". Example: user name "Ann Lee" with message "Hi" gives "Ann:
            // Hi". "Ann-Lee" splits on the dash and also gives "Ann".
            if (mDataSet.get(item).getUser_name() != null && mDataSet.get(item).getUser_name().length() > 0 && mDataSet.get(item).getType() == Utils.DiscussionType.contractor_discussion) {
                String[] arr = null;
                // A dash takes priority over spaces as the separator that cuts off the first name.
                if (mDataSet.get(item).getUser_name().contains("-"))
                    arr = mDataSet.get(item).getUser_name().split("-");
                else
                    arr = mDataSet.get(item).getUser_name().split(" ");
                String mess = mDataSet.get(item).getUser_message();
                // Image and audio messages show a fixed label instead of their text. Images are
                // checked first, so an entry flagged as both shows the image label.
                if (mDataSet.get(item).isImages()) {
                    mess = context.getString(R.string.image_sent);
                } else if (mDataSet.get(item).is_audio()) {
                    mess = context.getString(R.string.audio_sent);
                }
                // Messages sent by the logged-in user get the localised "you" prefix instead of a
                // name, and the split result is ignored.
                if (MainApplication.getLoginUser().getUser_id() == mDataSet.get(item).getUser_id()) {
                    sMessageFrom = context.getString(R.string.you) + ": " + Utils.decodeRequestObjects(mess);
                } else {
                    // split drops trailing empty strings, so a name made only of separators, such
                    // as "--", gives an empty array and a blank preview.
                    if (arr.length != 0) {
                        sMessageFrom = arr[0] + ": " + Utils.decodeRequestObjects(mess);
                    } else {
                        sMessageFrom = "";
                    }
                }
            }
            ((TopViewHolder) holder).tvMessage.setText(sMessageFrom);
            // Loads the company logo resized to 60x60 and cropped to a circle, showing the default
            // avatar while loading and on error.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getCompany_logo()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .resize(60, 60)
                    .transform(new CircleTransform())
                    .into(((TopViewHolder) holder).ivPic);
            ((TopViewHolder) holder).rlDetails.setOnClickListener(new View.OnClickListener() {
                // Acts only when MainApplication.isConnected is true; an offline tap does nothing
                // and shows no message.
                @Override public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        // Lowers the shared Messages count by one and refreshes it on every
                        // connected tap, whether or not the header had already been seen.
                        Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                        Utils.Messages.INSTANCE.refreshMessages();
                        Intent intent = new Intent(context, ContractorMessagesActivity.class);
                        // Passes the response fetched at construction. If that request has not
                        // finished or has failed, the extra is null.
                        intent.putExtra("Discussion", aContractorDiscussionResponse);
                        MainApplication.sLastActivity.startActivityForResult(intent, REQUEST_CONTRACTOR_DISCUSSION);
                        // The seen flag is sent for any typed entry, including the blank header
                        // the constructor inserts. sendSeen still skips the request when the
                        // discussion id is null.
                        if (mDataSet.get(item).getType() != null) {
                            sendSeen(mDataSet.get(item).getType() + "", mDataSet.get(item).getDiscussion_id());
                        }
                        // Switches the header to the regular font at once, so it looks read
                        // without waiting for a rebind.
                        Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                        ((TopViewHolder) holder).tvMessage.setTypeface(aTypeface);
                        ((TopViewHolder) holder).tvTime.setTypeface(aTypeface);
                        ((TopViewHolder) holder).tvCompanyName.setTypeface(aTypeface);
                    }
                }
            });
            // The seen-by list holds comma-separated user ids. If it contains the logged-in user's
            // id, the row uses regular fonts; otherwise it uses medium text and a bold time.
            // Example: "12,,45" with user 45 skips the empty entry, matches 45, and counts as
            // seen.
            try {
                // With no seen-by list the fonts are left alone, so a recycled view keeps the
                // previous row's fonts.
                if (mDataSet.get(item).getSeen_by_ids() != null) {
                    String[] userIdsSeen = mDataSet.get(item).getSeen_by_ids().split(",");
                    boolean isSeen = false;
                    for (String uid : userIdsSeen) {
                        // Skips the empty entries left by doubled or trailing commas before
                        // parsing.
                        if (!uid.equalsIgnoreCase(""))
                            if (Integer.parseInt(uid) == MainApplication.getLoginUser().getUser_id()) {
                                isSeen = true;
                                break;
                            }
                    }
                    // The read style uses one regular face for all three header texts.
                    if (isSeen) {
                        Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                        ((TopViewHolder) holder).tvMessage.setTypeface(aTypeface);
                        ((TopViewHolder) holder).tvTime.setTypeface(aTypeface);
                        ((TopViewHolder) holder).tvCompanyName.setTypeface(aTypeface);
                    } else {
                        // The unread style uses medium for the name and message and bold for the
                        // time.
                        Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                        ((TopViewHolder) holder).tvCompanyName.setTypeface(aTypeface);
                        ((TopViewHolder) holder).tvMessage.setTypeface(aTypeface);
                        aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                        ((TopViewHolder) holder).tvTime.setTypeface(aTypeface);
                    }
                }
            } catch (Exception e) {
                // A non-numeric id makes parseInt throw. The loop stops, the fonts stay unchanged,
                // and the error is recorded.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // A size of 1 means only the header exists, so its no-data panel is shown; any detail
            // row hides it.
            if(mDataSet.size()<=1){
                ((TopViewHolder) holder).ll_no_data.setVisibility(View.VISIBLE);
            }else{
                ((TopViewHolder) holder).ll_no_data.setVisibility(View.GONE);
            }
        } else if (holder instanceof DetailsViewHolder) { //binding details data.
            // Restores the loading state for this position. While a fetch runs, the progress group
            // is visible and the card ignores clicks; otherwise the group is hidden and clicks are
            // enabled. This is needed because the view may be recycled from another row.
            if (sparseEnableDisableArray.get(holder.getAdapterPosition())) {
                if (((DetailsViewHolder) holder).llEdit != null) {
                    ((DetailsViewHolder) holder).llEdit.setVisibility(View.VISIBLE);
                }
                if (((DetailsViewHolder) holder).rlDetails != null) {
                    ((DetailsViewHolder) holder).rlDetails.setEnabled(false);
                }
            } else {
                if (((DetailsViewHolder) holder).llEdit != null) {
                    ((DetailsViewHolder) holder).llEdit.setVisibility(View.GONE);
                }
                if (((DetailsViewHolder) holder).rlDetails != null) {
                    ((DetailsViewHolder) holder).rlDetails.setEnabled(true);
                }
            }
            try {
                // Side-strip colour: a blank or missing value falls back to colorPrimary. A value
                // Color.parseColor rejects, such as "#12", throws, is caught, and leaves the strip
                // with its previous colour.
                if (mDataSet.get(item).getColor() == null || mDataSet.get(item).getColor().trim().isEmpty()) {
                    ((DetailsViewHolder) holder).viewSide.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    ((DetailsViewHolder) holder).viewSide.setBackgroundColor(Color.parseColor(mDataSet.get(item).getColor()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each of the four cases sets the reference number and installs its own click
            // listener. Any other type gets neither in this call.
            switch (mDataSet.get(item).getType()) {
                case booking: {
                    setBooking(mDataSet.get(item), (DetailsViewHolder) holder);
                }
                break;
                case complaint: {
                    setComplaint(mDataSet.get(item), (DetailsViewHolder) holder);
                }
                break;
                case estimate: {
                    setEstimate(mDataSet.get(item), (DetailsViewHolder) holder);
                }
                break;
                case invoice: {
                    setInvoice(mDataSet.get(item), (DetailsViewHolder) holder);
                }
                break;
            }
            ((DetailsViewHolder) holder).tvLocation.setText(mDataSet.get(item).getAddress());
            ((DetailsViewHolder) holder).tvTime.setText(Utils.getTimeMessages(mDataSet.get(item).getCreated().getTime()));
            // Preview line: the first part of the sender name plus the message, using the same
            // dash-then-space split and image/audio labels as the header. Unlike the header, there
            // is no "you" prefix, and an empty split result shows the bare message. A null user
            // name throws, is recorded, and leaves tvmessage unchanged.
            try {
                String[] arr = null;
                if (mDataSet.get(item).getUser_name().contains("-"))
                    arr = mDataSet.get(item).getUser_name().split("-");
                else
                    arr = mDataSet.get(item).getUser_name().split(" ");

                String message = mDataSet.get(item).getUser_message();
                if (mDataSet.get(item).isImages()) {
                    message = context.getString(R.string.image_sent);
                } else if (mDataSet.get(item).is_audio()) {
                    message = context.getString(R.string.audio_sent);
                }
                if (arr.length != 0) {
                    // The name part is trimmed here, so " Ann -Lee" splits to " Ann " and shows as
                    // "Ann: ...".
                    message = (arr[0].trim() + ": " + Utils.decodeRequestObjects(message));
                }
                ((DetailsViewHolder) holder).tvmessage.setText(message);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Same seen test as the header, except that the login user is null-checked and a null
            // seen-by list throws and is recorded instead of being skipped.
            try {
                String[] userIdsSeen = mDataSet.get(item).getSeen_by_ids().split(",");
                boolean isSeen = false;
                for (String euid : userIdsSeen) {
                    // Empty ids from consecutive commas are skipped, as in the header.
                    if (!euid.equalsIgnoreCase("")) {
                        int uid = Integer.parseInt(euid);
                        if (MainApplication.getLoginUser() != null && uid == MainApplication.getLoginUser().getUser_id()) {
                            isSeen = true;
                            break;
                        }
                    }
                }
                // Seen rows get regular text and an italic location; unseen rows below get medium
                // text, a medium-italic location and a bold time.
                if (isSeen) {
                    Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                    ((DetailsViewHolder) holder).tvmessage.setTypeface(aTypeface);
                    ((DetailsViewHolder) holder).tvTime.setTypeface(aTypeface);
                    ((DetailsViewHolder) holder).tvBookingNumber.setTypeface(aTypeface);
                    aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                    ((DetailsViewHolder) holder).tvLocation.setTypeface(aTypeface);
                } else {
                    Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                    ((DetailsViewHolder) holder).tvmessage.setTypeface(aTypeface);
                    ((DetailsViewHolder) holder).tvBookingNumber.setTypeface(aTypeface);
                    aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
                    ((DetailsViewHolder) holder).tvLocation.setTypeface(aTypeface);
                    aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                    ((DetailsViewHolder) holder).tvTime.setTypeface(aTypeface);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    /**
     * Invoice rows show the invoice number and open DiscussionBookingActivity with type "invoice"
     * when the invoice is stored locally. Otherwise a tap starts a fetch before deciding.
     */
    private void setInvoice(final DiscussionByContractorObjectResult discussion, final DetailsViewHolder holder) {
        try {
            holder.tvBookingNumber.setText(discussion.getInvoice_num());
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Fast path: a locally stored invoice opens at once in the else branch below.
                    // Otherwise the slow path with progress and a worker thread runs.
                    if (Invoice.getInvoiceByID(discussion.getInvoice_id()) == null) {
                        // Captured at tap time, so dismissRingProgress clears the same flag that
                        // showRingProgress set, even if the holder is rebound to another position
                        // meanwhile.
                        final int clickPosition = holder.getAdapterPosition();
                        // Shows the progress group and disables the card before the worker starts,
                        // so repeated taps are ignored while loading.
                        showRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                        new Thread(new Runnable() {
                            @Override public void run() {
                                // Checked again on the worker thread; if the invoice has appeared
                                // in the meantime, no request is made.
                                if (Invoice.getInvoiceByID(discussion.getInvoice_id()) == null) {
                                    if (MainApplication.isConnected) {
                                        // Requests the booking for this discussion's booking id
                                        // and saves any bookings returned. The invoice is then
                                        // looked up locally again on the main thread.
                                        GetAllBookingResponse aGetAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, discussion.getBooking_id());
                                        // Saves only when the response is non-null, authorised and
                                        // holds at least one booking. Anything else saves nothing,
                                        // and the later lookup decides the outcome.
                                        if (aGetAllBookingResponse != null && aGetAllBookingResponse.getAuthrezed()) {
                                            GetAllBookingResponse.ResultAllBookingObject resultObject = aGetAllBookingResponse.getResultAllBookingObject();
                                            if (resultObject != null) {
                                                ArrayList<Booking> bookings = resultObject.getBookings();
                                                if (bookings != null && bookings.size() > 0) {
                                                    Booking.saveBookings(bookings);
                                                }
                                            }
                                        }
                                    } else {
                                        // The offline message is shown, and the code still falls
                                        // through to the Handler so the progress group gets
                                        // dismissed.
                                        MsgWrapper.MsgInternetIsOfflineBookings();
                                    }
                                }
                                // The Handler is bound to the main looper, so handleMessage runs
                                // on the UI thread even though it is created on the worker thread.
                                // The activity start and view changes happen there.
                                Handler handler = new Handler(Looper.getMainLooper()) {
                                    @Override public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        // If the invoice is still not stored after the fetch, an
                                        // alert reports it as deleted.
                                        if (Invoice.getInvoiceByID(discussion.getInvoice_id()) != null) {
                                            // Connectivity is checked again, since it may have
                                            // changed during the fetch.
                                            if (MainApplication.isConnected) {
                                                Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                                                intent.putExtra("type", "invoice");
                                                intent.putExtra("type_id", discussion.getInvoice_id());
                                                MainApplication.sLastActivity.startActivity(intent);
                                                // Marks the discussion seen on the server, switches
                                                // the row to read fonts, and lowers the shared
                                                // Messages count by one.
                                                sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                                                Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                                                holder.tvmessage.setTypeface(aTypeface);
                                                holder.tvTime.setTypeface(aTypeface);
                                                holder.tvBookingNumber.setTypeface(aTypeface);
                                                aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                                                holder.tvLocation.setTypeface(aTypeface);
                                                Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                                                Utils.Messages.INSTANCE.refreshMessages();
                                            } else {
                                                MsgWrapper.MsgNoInternetConnection();
                                            }

                                        } else {
                                            // Also shown when the fetch was skipped for being
                                            // offline, because the lookup still finds nothing.
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.invoice_deleted));
                                        }
                                        // Always runs, on success or failure, so the card is
                                        // enabled again. The position is the one recorded at the
                                        // time of the click, so the same flag is cleared.
                                        dismissRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                                    }
                                };
                                // An empty message is enough; it only serves to run handleMessage
                                // on the main thread.
                                handler.sendMessage(handler.obtainMessage());
                            }
                        }).start();
                    } else {
                        // Fast-path open with no fetch. Offline, it only shows a message and opens
                        // nothing.
                        if (MainApplication.isConnected) {
                            Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                            intent.putExtra("type", "invoice");
                            intent.putExtra("type_id", discussion.getInvoice_id());
                            MainApplication.sLastActivity.startActivity(intent);
                            sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                            holder.tvmessage.setTypeface(aTypeface);
                            holder.tvTime.setTypeface(aTypeface);
                            holder.tvBookingNumber.setTypeface(aTypeface);
                            aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                            holder.tvLocation.setTypeface(aTypeface);
                            Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                            Utils.Messages.INSTANCE.refreshMessages();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while setting the number or the listener. Exceptions inside the
            // click handler or the worker run later and are not caught here.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Estimate rows follow the same flow as invoices, with type "estimate", the estimate id and an
     * estimate-deleted alert.
     */
    private void setEstimate(final DiscussionByContractorObjectResult discussion, final DetailsViewHolder holder) {
        try {
            holder.tvBookingNumber.setText(discussion.getEstimate_num());
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A locally stored estimate takes the fast path in the else branch.
                    if (Estimate.getEstimateByID(discussion.getEstimate_id()) == null) {
                        final int clickPosition = holder.getAdapterPosition();
                        // Same loading guard as the other row types: the progress group is shown
                        // and the card disabled at the tapped position.
                        showRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                        new Thread(new Runnable() {
                            @Override public void run() {
                                if (Estimate.getEstimateByID(discussion.getEstimate_id()) == null) {
                                    if (MainApplication.isConnected) {
                                        // As in the invoice path, this fetches the booking for the
                                        // discussion's booking id and then looks up the estimate
                                        // locally again.
                                        GetAllBookingResponse aGetAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, discussion.getBooking_id());
                                        if (aGetAllBookingResponse != null && aGetAllBookingResponse.getAuthrezed()) {
                                            GetAllBookingResponse.ResultAllBookingObject resultObject = aGetAllBookingResponse.getResultAllBookingObject();
                                            if (resultObject != null) {
                                                ArrayList<Booking> bookings = resultObject.getBookings();
                                                if (bookings != null && bookings.size() > 0) {
                                                    Booking.saveBookings(bookings);
                                                }
                                            }
                                        }
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineBookings();
                                    }
                                }
                                // Runs on the main thread and opens the estimate only if it is now
                                // stored and the device is online.
                                Handler handler = new Handler(Looper.getMainLooper()) {
                                    @Override public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        if (Estimate.getEstimateByID(discussion.getEstimate_id()) != null) {
                                            if (MainApplication.isConnected) {
                                                Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                                                intent.putExtra("type", "estimate");
                                                intent.putExtra("type_id", discussion.getEstimate_id());
                                                MainApplication.sLastActivity.startActivity(intent);
                                                sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                                                Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                                                holder.tvmessage.setTypeface(aTypeface);
                                                holder.tvTime.setTypeface(aTypeface);
                                                holder.tvBookingNumber.setTypeface(aTypeface);
                                                aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                                                holder.tvLocation.setTypeface(aTypeface);
                                                Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                                                Utils.Messages.INSTANCE.refreshMessages();
                                            } else {
                                                MsgWrapper.MsgNoInternetConnection();
                                            }
                                        } else {
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.estimate_deleted));
                                        }
                                        // Reached after either outcome, so the card becomes
                                        // clickable again and the position's flag is cleared.
                                        dismissRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                                    }
                                };
                                // Hands control back to the main-thread Handler.
                                handler.sendMessage(handler.obtainMessage());
                            }
                        }).start();
                    } else {
                        // Fast path: opens only when online, otherwise shows the no-connection
                        // message.
                        if (MainApplication.isConnected) {
                            Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                            intent.putExtra("type", "estimate");
                            intent.putExtra("type_id", discussion.getEstimate_id());
                            MainApplication.sLastActivity.startActivity(intent);
                            sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                            holder.tvmessage.setTypeface(aTypeface);
                            holder.tvTime.setTypeface(aTypeface);
                            holder.tvBookingNumber.setTypeface(aTypeface);
                            aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                            holder.tvLocation.setTypeface(aTypeface);
                            Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                            Utils.Messages.INSTANCE.refreshMessages();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Complaint rows show the complaint number and open ComplaintMessagesActivity with the
     * complaint id. Their fetch asks for the complaint itself rather than a booking.
     */
    private void setComplaint(final DiscussionByContractorObjectResult discussion, final DetailsViewHolder holder) {
        try {
            holder.tvBookingNumber.setText(discussion.getComplaint_num());
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A locally stored complaint takes the fast path in the else branch.
                    if (Complaint.getComplaintByID(discussion.getComplaint_id()) == null) {
                        final int clickPosition = holder.getAdapterPosition();
                        showRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                        new Thread(new Runnable() {
                            @Override public void run() {
                                if (Complaint.getComplaintByID(discussion.getComplaint_id()) == null) {
                                    if (MainApplication.isConnected) {
                                        // The response is read as bookings and saved with
                                        // Booking.saveBookings; the complaint is then looked up
                                        // locally again.
                                        GetAllBookingResponse aGetAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.complaint, discussion.getComplaint_id());
                                        if (aGetAllBookingResponse != null && aGetAllBookingResponse.getAuthrezed()) {
                                            GetAllBookingResponse.ResultAllBookingObject resultObject = aGetAllBookingResponse.getResultAllBookingObject();
                                            if (resultObject != null) {
                                                ArrayList<Booking> bookings = resultObject.getBookings();
                                                if (bookings != null && bookings.size() > 0) {
                                                    Booking.saveBookings(bookings);
                                                }
                                            }
                                        }
                                    } else {
                                        // The offline path uses the complaints-specific message
                                        // and still reaches the Handler.
                                        MsgWrapper.MsgInternetIsOfflineComplaints();
                                    }
                                }
                                Handler handler = new Handler(Looper.getMainLooper()) {
                                    @Override public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        // Unlike the other three types, this slow path opens the
                                        // screen without a second connectivity check.
                                        if (Complaint.getComplaintByID(discussion.getComplaint_id()) != null) {
                                            // Passes the complaint id under the "complaintID"
                                            // extra instead of the type/type_id pair.
                                            Intent intent = new Intent(MainApplication.sLastActivity, ComplaintMessagesActivity.class);
                                            intent.putExtra("complaintID", discussion.getComplaint_id());
                                            MainApplication.sLastActivity.startActivity(intent);
                                            sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                                            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                                            holder.tvmessage.setTypeface(aTypeface);
                                            holder.tvTime.setTypeface(aTypeface);
                                            holder.tvBookingNumber.setTypeface(aTypeface);
                                            aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                                            holder.tvLocation.setTypeface(aTypeface);
                                            Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                                            Utils.Messages.INSTANCE.refreshMessages();
                                        } else {
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.complaint_deleted));
                                        }
                                        // Dismissed whatever the lookup result, which clears the
                                        // flag for the tapped position.
                                        dismissRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                                    }
                                };
                                handler.sendMessage(handler.obtainMessage());
                            }
                        }).start();
                    } else {
                        // The fast path does check connectivity before opening.
                        if (MainApplication.isConnected) {
                            Intent intent = new Intent(MainApplication.sLastActivity, ComplaintMessagesActivity.class);
                            intent.putExtra("complaintID", discussion.getComplaint_id());
                            MainApplication.sLastActivity.startActivity(intent);
                            sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                            holder.tvmessage.setTypeface(aTypeface);
                            holder.tvTime.setTypeface(aTypeface);
                            holder.tvBookingNumber.setTypeface(aTypeface);
                            aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                            holder.tvLocation.setTypeface(aTypeface);
                            Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                            Utils.Messages.INSTANCE.refreshMessages();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Booking rows open DiscussionBookingActivity with type "booking". The fetch and both lookups
     * use the same booking id, so the second lookup checks for the very record just requested.
     */
    private void setBooking(final DiscussionByContractorObjectResult discussion, final DetailsViewHolder holder) {
        try {
            holder.tvBookingNumber.setText(discussion.getBooking_num());
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A locally stored booking takes the fast path in the else branch.
                    if (Booking.getByID(discussion.getBooking_id()) == null) {
                        final int clickPosition = holder.getAdapterPosition();
                        // Progress is shown and the card disabled before the worker thread starts.
                        showRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                        new Thread(new Runnable() {
                            @Override public void run() {
                                // Re-checked on the worker thread, so a booking stored meanwhile
                                // skips the request.
                                if (Booking.getByID(discussion.getBooking_id()) == null) {
                                    if (MainApplication.isConnected) {
                                        // Saved bookings come from an authorised, non-empty
                                        // response only.
                                        GetAllBookingResponse aGetAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, discussion.getBooking_id());
                                        if (aGetAllBookingResponse != null && aGetAllBookingResponse.getAuthrezed()) {
                                            GetAllBookingResponse.ResultAllBookingObject resultObject = aGetAllBookingResponse.getResultAllBookingObject();
                                            if (resultObject != null) {
                                                ArrayList<Booking> bookings = resultObject.getBookings();
                                                if (bookings != null && bookings.size() > 0) {
                                                    Booking.saveBookings(bookings);
                                                }
                                            }
                                        }
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineBookings();
                                    }
                                }
                                // Decides on the main thread, after the fetch attempt, whether to
                                // open the booking.
                                Handler handler = new Handler(Looper.getMainLooper()) {
                                    @Override public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        // A booking still missing after the fetch is reported as
                                        // deleted.
                                        if (Booking.getByID(discussion.getBooking_id()) != null) {
                                            if (MainApplication.isConnected) {
                                                Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                                                intent.putExtra("type", "booking");
                                                intent.putExtra("type_id", discussion.getBooking_id());
                                                MainApplication.sLastActivity.startActivity(intent);
                                                // Same post-open steps as the other types: seen
                                                // flag, read fonts and one fewer in the shared
                                                // count.
                                                sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                                                Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                                                holder.tvmessage.setTypeface(aTypeface);
                                                holder.tvTime.setTypeface(aTypeface);
                                                holder.tvBookingNumber.setTypeface(aTypeface);
                                                aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                                                holder.tvLocation.setTypeface(aTypeface);
                                                Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                                                Utils.Messages.INSTANCE.refreshMessages();
                                            } else {
                                                MsgWrapper.MsgNoInternetConnection();
                                            }
                                        } else {
                                            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Alert), MainApplication.sLastActivity.getResources().getString(R.string.booking_deleted));
                                        }
                                        // Always clears the loading state for the captured
                                        // position.
                                        dismissRingProgress(holder.llEdit, holder.rlDetails, clickPosition);
                                    }
                                };
                                // An empty message triggers handleMessage on the main thread.
                                handler.sendMessage(handler.obtainMessage());
                            }
                        }).start();
                    } else {
                        // Fast path: no fetch; offline, it shows a message instead of opening.
                        if (MainApplication.isConnected) {
                            Intent intent = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                            intent.putExtra("type", "booking");
                            intent.putExtra("type_id", discussion.getBooking_id());
                            MainApplication.sLastActivity.startActivity(intent);
                            sendSeen(discussion.getType() + "", discussion.getDiscussion_id());
                            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                            holder.tvmessage.setTypeface(aTypeface);
                            holder.tvTime.setTypeface(aTypeface);
                            holder.tvBookingNumber.setTypeface(aTypeface);
                            aTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                            holder.tvLocation.setTypeface(aTypeface);
                            Utils.Messages.INSTANCE.setCount(Utils.Messages.INSTANCE.getCount() - 1);
                            Utils.Messages.INSTANCE.refreshMessages();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getItemCount() {
        // Includes the header entry, so n detail rows give n+1, and an empty list gives 0.
        return mDataSet.size();
    }

    /**
     * Fire-and-forget: posts the seen flag on a new thread and ignores the result. Callers pass
     * the enum's string form joined with an empty string, for example "booking".
     */
    private void sendSeen(final String type, final String id) {
        new Thread(new Runnable() {
            @Override public void run() {
                // With a null discussion id no request is made, as for a header entry with no id.
                if (type != null && id != null)
                    RequestWrapper.changeCommentSeenFlag(type, id);
            }
        }).start();
    }

    /**
     * Holder for detail rows. Its fields are package-visible and are read by the set* methods and
     * the loading helpers.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Progress group that is visible while a tap is loading data for this row.
         */
        ViewGroup llEdit;
        View viewSide;
        TextView tvTime;
        TextView tvmessage;
        TextView tvBookingNumber;
        TextView tvLocation;
        /**
         * The clickable card, disabled while its row is loading.
         */
        CardView rlDetails;

        private DetailsViewHolder(View view) {
            super(view);
            // findViewById returns null when the layout lacks an id. Of these views,
            // onBindViewHolder null-checks only llEdit and rlDetails.
            llEdit = (ViewGroup) view.findViewById(R.id.row_bottom_bar_booking_list_ll_edit);
            rlDetails = (CardView) view.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            tvBookingNumber = (TextView) view.findViewById(R.id.row_booking_messages_list_tvBookingNumber);
            tvTime = (TextView) view.findViewById(R.id.row_booking_messages_list_tvTime);
            tvLocation = (TextView) view.findViewById(R.id.row_booking_messages_list_tvLocation);
            tvmessage = (TextView) view.findViewById(R.id.row_booking_messages_list_tvmessage);
            viewSide = (View) view.findViewById(R.id.row_booking_messages_list_viewSide);
        }
    }

    /**
     * Holder for the header row at position 0.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {
        /**
         * Panel shown when the list holds only the header entry.
         */
        private ViewGroup ll_no_data;
        private TextView tvCompanyName;
        private TextView tvTime;
        private TextView tvMessage;
        private ImageView ivPic;
        private CardView rlDetails;

        private TopViewHolder(View view) {
            super(view);
            tvCompanyName = (TextView) view.findViewById(R.id.row_office_messages_list_tvCompanyName);
            tvTime = (TextView) view.findViewById(R.id.row_office_messages_list_tvTime);
            tvMessage = (TextView) view.findViewById(R.id.row_office_messages_list_tvMessage);
            // The header card is found with the same id that the booking-row card uses.
            rlDetails = (CardView) view.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            ivPic = (ImageView) view.findViewById(R.id.row_office_messages_list_ivPic);
            ll_no_data = (ViewGroup) view.findViewById(R.id.ll_no_data);
        }
    }

    /**
     * Marks a row as loading: shows its progress group, disables its card and records the flag.
     * runOnUiThread runs at once when already on the main thread, as in onClick. Nothing happens
     * if no activity is recorded.
     */
    private void showRingProgress(final View viewGroup, final View ll_details, final int position) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.VISIBLE);
                        }
                        if (ll_details != null) {
                            ll_details.setEnabled(false);
                        }
                        // Recorded even when the views are null, so a later bind still reflects
                        // the loading state.
                        sparseEnableDisableArray.put(position, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverse of showRingProgress, called from the Handler once the fetch and lookup are done. If
     * no activity is recorded, the flag stays true and the row keeps showing as loading on
     * rebinds.
     */
    private void dismissRingProgress(final View viewGroup, final View ll_details, final int position) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (viewGroup != null) {
                            viewGroup.setVisibility(View.GONE);
                        }
                        if (ll_details != null) {
                            ll_details.setEnabled(true);
                        }
                        // Stores false instead of deleting the key; SparseBooleanArray.get returns
                        // false for a missing key too, so both read the same.
                        sparseEnableDisableArray.put(position, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
