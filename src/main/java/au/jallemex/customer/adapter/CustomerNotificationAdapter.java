/*
 * Lists a customer's notifications in a RecyclerView, one row per AllNotification in the list
 * given to the constructor. Each bind rewrites the notification's HTML-like text into tags that
 * Html.fromHtml can render. It also sets the date font by read state, labels the date as elapsed
 * time or a full date, and installs a click handler. Taps on booking-type items open
 * MenuItemsAsBookingActivity. Taps on invoice items fetch the booking's details on a background
 * thread and show ViewInvoiceDialog on the UI thread. The row's progress bar is shown before that
 * fetch and hidden again on every path the worker thread finishes by.
 */
package au.jallemex.customer.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.MenuItemsAsBookingActivity;
import au.jallemex.customer.dialog.ViewInvoiceDialog;
import au.jallemex.customer.response.CustomerGetBookingDetailsResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Date;

public class CustomerNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, read by position on every bind; getItemCount returns its size, so it must not
     * be null.
     */
    private ArrayList<AllNotification> allNotifications;
    /**
     * Hosting activity, used for font assets, starting activities, posting work to the UI thread
     * and supplying the fragment manager for the invoice dialog.
     */
    private MenuItemsActivity menuItemsActivity;
    /**
     * The token and the customer id are sent with the booking details request in openInvoice.
     */
    private String accessToken;
    private int customer_id;

    //region Constructor
    public CustomerNotificationAdapter(ArrayList<AllNotification> allNotifications,
                                MenuItemsActivity menuItemsActivity,
                                String accessToken,
                                int customer_id) {
        this.allNotifications = allNotifications;
        this.menuItemsActivity = menuItemsActivity;
        this.accessToken = accessToken;
        this.customer_id = customer_id;
    }
    //endregion

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates customer_list_item_notification; there is a single view type, so
        // viewType is not used.
        return new DetailsViewHolder(LayoutInflater.from(MainApplication.getContext()).inflate(R.layout.customer_list_item_notification, parent, false));
    }

    /**
     * A null entry at the position leaves the row's views and click listener untouched.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        final AllNotification notification = allNotifications.get(position);

        if (notification != null) {
            // Unread notifications show their date in bold and read ones in regular weight; the
            // font is loaded from assets on each bind.
            if (notification.isRead()) {
                Typeface tf = Typeface.createFromAsset(menuItemsActivity.getAssets(), "fonts/Roboto-Regular.ttf");
                detailsViewHolder.tvDate.setTypeface(tf);
            } else {
                Typeface tf = Typeface.createFromAsset(menuItemsActivity.getAssets(), "fonts/Roboto-Bold.ttf");
                detailsViewHolder.tvDate.setTypeface(tf);
            }

            // Plus signs are rewritten to %2B before Utils.decodeRequestObjects runs, so a decoder
            // that treats + as a space would still give back literal plus signs.
            String noti_text = Utils.decodeRequestObjects(notification.getNotification_text().replaceAll("\\+", "%2B"));

            // Convert the embedded html tags into ones Html.fromHtml understands
            noti_text = noti_text.replace("<i class=\"fa fa-map-marker\"></i>", "<img src=\"" + R.drawable.ic_place + "\"/>");
            // The map marker icon has just become an img tag whose src is the integer drawable id,
            // which ImageGetter parses back into a resource; here tabs are dropped.
            noti_text = noti_text.replace("\t", "");
            // Coloured bold text becomes bold plus a font tag, e.g. <b style="color:red;">x</b>
            // becomes <b><font color="red;">x</font></b> after the next line, and color="red" once
            // semicolons are removed below.
            noti_text = noti_text.replace("<b style=\"color:","<b><font color=\"");
            noti_text = noti_text.replace("</b>","</font></b>");
            // Spans become font elements, and the following line turns any remaining style colour
            // attribute into a plain color attribute, which the font tag accepts.
            noti_text = noti_text.replace("<span", "<font").replace("</span>", "</font>");
            noti_text = noti_text.replace("style=\"color:", "color=\"");
            // Every semicolon is removed, both those ending style values and any in the message
            // text itself.
            noti_text = noti_text.replace(";", "");

            // From API 24 the overload taking a mode flag is used; older versions use the form
            // without it, with the same image getter and no tag handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                detailsViewHolder.tvNotification.setText(Html.fromHtml(noti_text, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null));
            } else {
                detailsViewHolder.tvNotification.setText(Html.fromHtml(noti_text, new ImageGetter(), null));
            }


            // Show the time elapsed since sending, or the full date when older than a year
            Date todaysDate = new Date();
            // Both times are truncated to whole seconds before subtracting; a send date in the
            // future gives a negative diff, which is shown as now.
            long diff = (todaysDate.getTime()/1000 - notification.getSend_date().getTime()/1000);

            if (diff <= 0) {
                String nowWithDate = MainApplication.sLastActivity.getString(R.string.now_s);
                detailsViewHolder.tvDate.setText(nowWithDate);
            } else if (diff < 60) {
                detailsViewHolder.tvDate.setText(Math.round(diff) + " " + MainApplication.sLastActivity.getString(R.string.sec));
            } else if (diff < 60 * 60 && diff >= 60) {
                // Units are rounded to the nearest whole number, e.g. diff 90 gives 1.5 and shows
                // 2 mins, while diff 89 gives 1.48 and shows 1 min.
                double minute = (double) diff / 60;
                if (Math.round(minute) <= 1) {
                    detailsViewHolder.tvDate.setText(Math.round(minute) + " " + MainApplication.sLastActivity.getString(R.string.min));
                } else {
                    detailsViewHolder.tvDate.setText(Math.round(minute) + " " + MainApplication.sLastActivity.getString(R.string.mins));
                }
            } else if (diff < 24 * 60 * 60 && diff >= 60 * 60) {
                // diff 5400 gives 1.5 hours, shown as 2 hrs; anything from 3600 up to 5399 rounds
                // to 1 hr.
                double hour = (double) diff / (60 * 60);
                if (Math.round(hour) <= 1) {
                    detailsViewHolder.tvDate.setText(Math.round(hour) + " " + MainApplication.sLastActivity.getString(R.string.hr));
                } else {
                    detailsViewHolder.tvDate.setText(Math.round(hour) + " " + MainApplication.sLastActivity.getString(R.string.hrs));
                }
            } else if (diff < 30 * 24 * 60 * 60 && diff >= 24 * 60 * 60) {
                // This range covers 1 day up to just under 30 days, so 29.6 days rounds and
                // displays as 30 days rather than 1 month.
                double day = (double) diff / (24 * 60 * 60);
                if (Math.round(day) <= 1) {
                    detailsViewHolder.tvDate.setText(Math.round(day) + " " + MainApplication.sLastActivity.getString(R.string.day));
                } else {
                    detailsViewHolder.tvDate.setText(Math.round(day) + " " + MainApplication.sLastActivity.getString(R.string.days));
                }
            } else if (diff < 365 * 24 * 60 * 60 && diff >= 30 * 24 * 60 * 60) {
                // A month is taken as a fixed 30 days: 45 days gives 1.5 and shows 2 months, and
                // 364 days gives 12.13 and shows 12 months.
                double month = (double) diff / (30 * 24 * 60 * 60);
                if (Math.round(month) <= 1) {
                    detailsViewHolder.tvDate.setText(Math.round(month) + " " + MainApplication.sLastActivity.getString(R.string.month));
                } else {
                    detailsViewHolder.tvDate.setText(Math.round(month) + " " + MainApplication.sLastActivity.getString(R.string.months));
                }
            }  else {
                // At 365 days or more the send date is shown using the format from
                // Utils.getDateTimeFormat.
                String finalDate = Utils.getDateTimeFormat().format(notification.getSend_date());
                detailsViewHolder.tvDate.setText(finalDate);
            }

            detailsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with no item type, or a type not listed in the switch, do nothing when
                    // tapped.
                    if (notification.getItem_type() != null) {
                        switch (notification.getItem_type()) {
                            case customer:
                            case booking:
                            case complaint:
                            case estimate:
                                // Customer, booking, complaint and estimate items all open the
                                // booking view for the notification's booking id.
                                Intent intent = new Intent(menuItemsActivity, MenuItemsAsBookingActivity.class);
                                intent.putExtra("isBookingView", true);
                                intent.putExtra("booking_id", notification.getBooking_id());
                                menuItemsActivity.startActivity(intent);
                                break;
                            case invoice:
                                // Invoices go through a details fetch first, because
                                // ViewInvoiceDialog is built from a full Booking.
                                openInvoice(detailsViewHolder, notification.getBooking_id());
                                break;
                        }
                    }


                }
            });
        }
    }


    //region openInvoice
    private void openInvoice(DetailsViewHolder detailsViewHolder, int booking_id) {
        // Shows the row's progress bar, then runs the booking details request on a new thread so
        // the network call stays off the main thread; each outcome inside that thread hides the
        // bar again on the UI thread.
        try {
            detailsViewHolder.getBookingProgressbar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no connection no request is made, and the no-internet message is
                        // shown instead.
                        if (MainApplication.isConnected) {
                            // Online
                            CustomerGetBookingDetailsResponse customerGetBookingDetailsResponse = RequestWrapper.getCustomerBookingDetails("" + booking_id, accessToken, "" + customer_id);
                            // A null response, or getAuthrezed() returning 0, is treated as a
                            // rejected access token and reported as a server error.
                            if (customerGetBookingDetailsResponse != null && customerGetBookingDetailsResponse.getAuthrezed() != 0) {
                                // Valid Access Token
                                if (customerGetBookingDetailsResponse.getResult() != null) {
                                    // Only the first booking of the result is used. An empty or
                                    // null result hides the progress bar and shows a server error.
                                    if (customerGetBookingDetailsResponse.getResult().getResult() != null && !customerGetBookingDetailsResponse.getResult().getResult().isEmpty()) {
                                        final Booking finalBooking = customerGetBookingDetailsResponse.getResult().getResult().get(0);
                                        if (finalBooking != null) {

                                            // Show View Invoice Dialog
                                            menuItemsActivity.runOnUiThread(new Runnable() {
                                                // View and fragment work is posted here because the
                                                // surrounding code runs on the worker thread.
                                                @Override
                                                public void run() {
                                                    detailsViewHolder.getBookingProgressbar.setVisibility(View.GONE);
                                                    ViewInvoiceDialog viewInvoiceDialog = ViewInvoiceDialog.newInstance(finalBooking, false);
                                                    FragmentManager fm = menuItemsActivity.getSupportFragmentManager();
                                                    viewInvoiceDialog.show(fm, "view invoice");
                                                }
                                            });

                                        } else {
                                            // A null first booking only hides the progress bar,
                                            // with no message.
                                            hideProgressOnUiThread(detailsViewHolder);
                                        }
                                    } else {
                                        MsgWrapper.MsgServerErrors();
                                        hideProgressOnUiThread(detailsViewHolder);
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                    hideProgressOnUiThread(detailsViewHolder);
                                }
                            } else {
                                // Invalid Access Token
                                MsgWrapper.MsgServerErrors();
                                hideProgressOnUiThread(detailsViewHolder);
                            }
                        } else {
                            // Offline
                            MsgWrapper.MsgNoInternetConnection();
                            hideProgressOnUiThread(detailsViewHolder);
                        }
                    } catch (Exception e) {
                        // Any exception from the request or from reading the response is reported
                        // as a server error, and the bar is hidden.
                        e.printStackTrace();
                        MsgWrapper.MsgServerErrors();
                        hideProgressOnUiThread(detailsViewHolder);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Exceptions raised while showing the bar or starting the thread are printed and
            // recorded in Crashlytics.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Used by every failure path of openInvoice to hide the row's progress bar from the worker
     * thread.
     */
    private void hideProgressOnUiThread(final DetailsViewHolder detailsViewHolder) {
        menuItemsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detailsViewHolder.getBookingProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resolves img src values produced by the text rewriting in onBindViewHolder; each src must be
     * a decimal drawable resource id, which is loaded as a VectorDrawableCompat and sized to its
     * intrinsic dimensions. A non-numeric src or an unknown id logs an error and returns null.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                drawable = VectorDrawableCompat.create(MainApplication.getContext().getResources(), Integer.parseInt(source), null);
                if (drawable != null) {
                    // Html.fromHtml draws the image inside the drawable's bounds, and a drawable's
                    // default bounds are empty, so the image would not show without this.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            } catch (Resources.NotFoundException e) {
                Log.e("log_tag", "Image not found. Check the ID.", e);
            } catch (NumberFormatException e) {
                Log.e("log_tag", "Source string not a valid resource ID.", e);
            }

            return drawable;

        }

    }
    //endregion


    @Override
    public int getItemCount() {
        return allNotifications.size();
    }


    //region DetailsViewHolder
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root view of the row; the click listener is attached to it.
         */
        View view;
        TextView tvNotification;
        TextView tvDate;
        /**
         * Progress indicator shown while openInvoice loads the booking.
         */
        View getBookingProgressbar;


        private DetailsViewHolder(View view) {
            super(view);
            this.view = view;
            tvNotification = (TextView) view.findViewById(R.id.txt_notification);
            tvDate = (TextView) view.findViewById(R.id.txt_date);
            getBookingProgressbar = (View) view.findViewById(R.id.get_booking_pb);

        }
    }
    //endregion
}
