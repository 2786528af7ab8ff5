/*
 * Shows a centred dialog that pages through multi-day booking visits so a contractor can respond
 * to upcoming work. The factory puts the dashboard activity, booking and visit ids and two flags
 * into fields, and onCreateDialog reads them to choose its data. When opened from an attendance
 * notification it lists the booking's unconfirmed visits; otherwise it lists accepted bookings for
 * tomorrow. An empty list makes the dialog dismiss itself, with either a confirmation snackbar or
 * stopping the alarm and notification. A remind-me-later link opens a sheet that is handed this
 * dialog.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.PreviousDayAlarmAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;

import java.util.List;

public class PreviousDayJobAlarmDialog extends DialogFragment {
  private ContractorDashBoardNew contractorDashBoardNew;
  private int booking_id,visit_id;
  private View view;
  /**
   * showReminderMe only toggles the remind-me-later link; from_confirm_attendance_notification
   * picks which list of visits the pager shows.
   */
  boolean showReminderMe,from_confirm_attendance_notification;
  private PreviousDayAlarmAdapter previousDayAlarmAdapter;
  private ViewPager vp_booking_list;
  Booking booking;
  private TextView tv_remind_me_later,tv_title_msg;
  /**
   * Values go straight into fields through setBookingID, so they must be set before the dialog is
   * created, since onCreateDialog reads them.
   */
  public static PreviousDayJobAlarmDialog newInstance(
          ContractorDashBoardNew contractorDashBoardNew, int booking_id,boolean showReminderMe, int visit_id, boolean from_confirm_attendance_notification) {
    PreviousDayJobAlarmDialog f = new PreviousDayJobAlarmDialog();
    f.setBookingID(contractorDashBoardNew, booking_id,showReminderMe, visit_id, from_confirm_attendance_notification);
    return f;



  }


  private void setBookingID(ContractorDashBoardNew contractorDashBoardNew, int booking_id,boolean showReminderMe,int visit_id,boolean from_confirm_attendance_notification) {
    this.booking_id = booking_id;
    this.visit_id = visit_id;
    this.contractorDashBoardNew = contractorDashBoardNew;
    this.showReminderMe = showReminderMe;
    this.from_confirm_attendance_notification = from_confirm_attendance_notification;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Hides the keyboard and makes the window background transparent so only the inflated layout's
    // own background is drawn.
    if (getDialog().getWindow()!=null)
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity());
    // Inflated with no parent because the view is installed later as the window's content view.
    view = getActivity().getLayoutInflater().inflate(R.layout.attinding_not_attending_layout, null);
    vp_booking_list = view.findViewById(R.id.vp_booking_list);
    tv_remind_me_later = view.findViewById(R.id.tv_remind_me_later);
    ViewGroup ll_attending_dialog_newUi_root = view.findViewById(R.id.ll_remove);
    tv_title_msg = view.findViewById(R.id.tv_title_msg);
    try {
      if(MainApplication.getLoginUser() != null)
        tv_title_msg.setText(MainApplication.getLoginUser().getAssignment_method_message());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Tapping the ll_remove container closes the dialog; the state-loss variant avoids an
    // exception if the activity has already saved its state.
    ll_attending_dialog_newUi_root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });

    if (showReminderMe){
      tv_remind_me_later.setVisibility(View.VISIBLE);
    }else {
      tv_remind_me_later.setVisibility(View.GONE);
    }

    tv_remind_me_later.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes this dialog along with both ids so the sheet can act on the same booking and
        // visit.
        RemindMeLaterSheetDialog.newInstance(booking_id, visit_id,PreviousDayJobAlarmDialog.this)
        .show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "RemindMeLaterSheetDialog");
      }
    });

    if (from_confirm_attendance_notification){

      // Notification path: only visits of this one booking that are not yet confirmed.
      List<BookingMultipleDays> bookingMultipleDays =BookingMultipleDays.getNotConfirmedVisitsByBookingId(booking_id);

      if (bookingMultipleDays != null && !bookingMultipleDays.isEmpty()) {


        // This branch gives the adapter no activity, unlike the tomorrow branch, which passes the
        // dashboard.
        previousDayAlarmAdapter = new PreviousDayAlarmAdapter(null,bookingMultipleDays);
        vp_booking_list.setAdapter(previousDayAlarmAdapter);
        vp_booking_list.setClipToPadding(false);
        // Keeps up to three pages on each side of the current one alive, so neighbouring cards
        // stay rendered while swiping.
        vp_booking_list.setOffscreenPageLimit(3);
        if (bookingMultipleDays.size() > 1) {
          // With several pages, a negative margin pulls the neighbours in so they peek beside the
          // current card, e.g. at density 2: 128px minus 10px gives 118, so the margin is -118px.
          int pagemargin = (int) TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()); // margin in pixels
          int pagerPadding = (int) TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()); // margin in pixels
          int smallPadding = pagemargin - pagerPadding;
          vp_booking_list.setPageMargin(-smallPadding);
        }

      } else {
        try {
          // Nothing left to confirm, so the dialog closes and a snackbar on the activity's content
          // view reports the attendance as confirmed.
          dismissAllowingStateLoss();

          MsgWrapper.showSnackBar(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.your_attendance_has_been_confirmed));

        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }else {

      // Default path: accepted bookings for tomorrow.
      List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getAcceptedTomorrowFutureBooking(true);

      if (bookingMultipleDays != null && bookingMultipleDays.size() > 0) {

        // Only the first entry's booking is checked; if it is null the pager gets no adapter and
        // the dialog shows empty.
        booking = bookingMultipleDays.get(0).getBooking();
        if (booking != null) {


          previousDayAlarmAdapter = new PreviousDayAlarmAdapter(contractorDashBoardNew, bookingMultipleDays);
          vp_booking_list.setAdapter(previousDayAlarmAdapter);
          vp_booking_list.setClipToPadding(false);
          vp_booking_list.setOffscreenPageLimit(3);
          if (bookingMultipleDays.size() > 1) {
            int pagemargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()); // margin in pixels
            int pagerPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()); // margin in pixels
            int smallPadding = pagemargin - pagerPadding;
            vp_booking_list.setPageMargin(-smallPadding);
          }

            Log.i("AlarmReceiver", "PreviousDayJobAlarmDialog  showReminderMe = " + showReminderMe);




        }
      } else {
        // No accepted bookings left for tomorrow, so stop the alarm and close
        PreviousDayJobAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew,booking_id, true);

        dismissAllowingStateLoss();
      }


      // Clear the booking's notification once the dialog is shown
      NotificationManager systemService = (NotificationManager) MainApplication.sLastActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      if (systemService != null) {
        // The booking id doubles as the notification id, so this clears the notification posted
        // for that booking; the notification path does not cancel it.
        systemService.cancel(booking_id);
      }
    }




    // Tapping outside the window cancels the dialog as well as tapping the root container.
    dialog.setCanceledOnTouchOutside(true);
    // The title feature has to be requested before content is set on the window, which is why this
    // comes ahead of setContentView.
    if (dialog.getWindow() != null)
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog.getWindow().setContentView(view);
    // Fills the screen width while the height wraps the layout.
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    return dialog;
  }

}
