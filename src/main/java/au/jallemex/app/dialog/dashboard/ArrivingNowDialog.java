/*
 * Shows a confirmation dialog that marks a booking visit as arrived and tells the dashboard when
 * it is done. When Confirm is tapped, the handler checks location permission, then location
 * services, then connectivity, and only the last check leads to sending. Online,
 * sendContractorLocation posts the job status on a background thread, then notifies the customer,
 * saves the returned bookings and updates the alarms. A missing connection or an empty reply
 * instead stores the same status locally through offlineErrorAction. The booking, dashboard and
 * callback are kept only in fields set by getInstance, so they must be supplied before the dialog
 * is shown.
 */
package au.jallemex.app.dialog.dashboard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * The dialog fragment that drives both the online and offline arrival paths. Every path that
 * completes the arrival calls generalCallback.onSuccess and then dismisses the dialog.
 */
public class ArrivingNowDialog extends DialogFragment {
	/**
	 * tv_confirm is the layout's navigate view relabelled as Confirm. Both buttons are bound in
	 * onCreateDialog and are swapped with progressBar3 while a request runs.
	 */
	private TextView tv_confirm,tv_cancel;
	private ProgressBar progressBar3;
    private BookingDashboard bookingDashboard;
    private ContractorDashBoardNew contractorDashBoardNew;
    private GeneralCallback generalCallback;
	/**
	 * Supplies the latitude and longitude for the online request and for the offline save. It can
	 * be rebuilt on a Confirm tap if it is null.
	 */
	private GPSTracker gps;
	/**
	 * The no-argument constructor lets the system recreate the fragment, but a recreated instance
	 * gets none of the fields that setData fills.
	 */
	public ArrivingNowDialog(){

	}
	/**
	 * Builds the dialog and passes its data through setData rather than through fragment
	 * arguments.
	 */
	public static DialogFragment getInstance(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard, GeneralCallback generalCallback){
		ArrivingNowDialog arrivingNowDialog=new ArrivingNowDialog();
		arrivingNowDialog.setData(contractorDashBoardNew,bookingDashboard, generalCallback);
		return arrivingNowDialog;
	}

	public void setData(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard, GeneralCallback generalCallback){
		this.contractorDashBoardNew=contractorDashBoardNew;
        this.bookingDashboard=bookingDashboard;
		this.generalCallback=generalCallback;
		// This runs before the fragment is attached, so the tracker is built with
		// MainApplication.sLastActivity as its context instead of the fragment's.
		gps =new GPSTracker(MainApplication.sLastActivity);
	}
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getDialog().getWindow()!=null) {
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		// Clears the window background so that only the inflated layout is drawn.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The content is installed in onCreateDialog, so the superclass result is returned
		// unchanged.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity());
		// Reuses navigate_layout. The address row is hidden for good, and the progress bar stays
		// hidden until a request starts.
		View view=getActivity().getLayoutInflater().inflate(R.layout.navigate_layout, null);	
		tv_confirm= view.findViewById(R.id.tv_navigate);
		tv_cancel= view.findViewById(R.id.tv_cancel);
		TextView tv_title = view.findViewById(R.id.tv_title);
		TextView tv_msg = view.findViewById(R.id.tv_msg);
		progressBar3 = view.findViewById(R.id.progressBar3);
		LinearLayout ll_address = view.findViewById(R.id.ll_address);
		ll_address.setVisibility(View.GONE);
		progressBar3.setVisibility(View.GONE);
		tv_confirm.setVisibility(View.VISIBLE);
		// Colours Confirm by booking status, passing an empty status when the booking or its
		// dashboard entry is missing.
		tv_confirm.setTextColor(AllowedBookingStatus.getColorByStatus(bookingDashboard!=null &&
				bookingDashboard.getBooking()!=null?bookingDashboard.getBooking().getStatus():""));
		tv_confirm.setText(MainApplication.sLastActivity.getString(R.string.confirm));
		tv_msg.setText(MainApplication.sLastActivity.getString(R.string.arriving_now_message));
		tv_title.setText(MainApplication.sLastActivity.getString(R.string.arriving_now));
		
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Covers a recreated fragment whose fields were never set. In that case the dialog
				// just closes.
				if(bookingDashboard==null || contractorDashBoardNew==null){
					dismissAllowingStateLoss();
					return;
				}
				// Asking for permission ends this tap. The user must tap Confirm again once
				// permission is granted.
				if(!CheckAndRequestPermission.hasLocationPermission()){
					CheckAndRequestPermission.requestLocationPermission(getActivity());
				}else{
					// With location services off, the handler only prompts to enable GPS and sends
					// nothing, so another tap is needed afterwards.
					if(!SmartLocation.with(tv_confirm.getContext()).location().state().locationServicesEnabled()){
						if(gps ==null){
							gps=new GPSTracker(tv_confirm.getContext());
						}
						gps.enablingGPS();
					}else{
						if(MainApplication.isConnected) {
							// Cancel stays disabled during the request. Each UI branch after the
							// request enables it again.
							tv_cancel.setEnabled(false);
							sendContractorLocation();
						}else{
							// The true argument queues an arrived SMS status, since the customer
							// cannot be notified now. The dialog is dismissed inside that call,
							// and the snackbar is shown on the dashboard toolbar.
							offlineErrorAction(true);
							Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		// A touch outside the dialog cancels it without sending anything.
		dialog.setCanceledOnTouchOutside(true);
		if(dialog.getWindow()!=null){
			// Android requires requestFeature to be called before setContentView, so this step
			// must come first.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.getWindow().setGravity(Gravity.CENTER);
		
		dialog.getWindow().setContentView(view);
		dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
		return dialog;
	}



	/**
	 * Stores the same status code 3 and trailing 1 as the online request, with the current time
	 * and GPS position. The time is formatted in 12-hour form, so a status at 14:05 is stored as
	 * the sdfTime12Hours text for that time.
	 */
	private void saveOfflineTodayScheduledVisitJobStatus(){
		Date jobStatusTime=Calendar.getInstance().getTime();
		BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(3,
				bookingDashboard.getBookingMultipleDays().is_base(),bookingDashboard.getBookingMultipleDays().getId(),bookingDashboard.getBookingMultipleDays().getBooking().getId(),
				jobStatusTime,gps.getLatitude(),gps.getLongitude(),null,
				Utils.sdfTime12Hours.format(jobStatusTime),1);
	}

	/**
	 * Shows the spinner in place of Confirm and makes sure the tracking service is running before
	 * the status is sent.
	 */
	private void sendContractorLocation(){
		progressBar3.setVisibility(View.VISIBLE);
		tv_confirm.setVisibility(View.GONE);
		if(!Utils.isMyServiceRunning(TrackingServiceNew.class)){
			MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
		}
		Thread thread=new Thread(new Runnable() {

			@Override
			public void run() {
                Date jobStatusTime=Calendar.getInstance().getTime();
				// Runs off the UI thread because both requests block; every view change after them
				// goes through runOnUiThread.
				// Only this call's result decides success, error or offline handling below. The
				// "arrived" location post follows a success, and its reply is used only for the
				// customer notice.
				MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(3,
						bookingDashboard.getBookingMultipleDays().is_base(),bookingDashboard.getBookingMultipleDays().getId(),bookingDashboard.getBookingMultipleDays().getBooking().getId(),
						Utils.sdfDateTimeToSend.format(jobStatusTime),gps.getLatitude(),gps.getLongitude(),new JSONArray(),null,
						Utils.sdfTime12Hours.format(jobStatusTime),1,"");
				// A null response or a null type is treated as a failed connection and goes to the
				// offline branch.
				if(response!=null && response.getType()!=null){
					switch (response.getType()) {

					case success:
						// Runs only after the status post succeeds. It sends the "arrived" event,
						// with 0 and the visit identifiers, to notify the customer.
						final MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(bookingDashboard.getBooking().getId(), "arrived",Utils.sdfTime12Hours.format(jobStatusTime), 0,
								bookingDashboard.getBookingMultipleDays().is_base(),bookingDashboard.getBookingMultipleDays().getId());
						 Booking.saveBookings(response.getBooking().getResult());
						//Close Arrive now Alarm Receiver
						ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity,bookingDashboard.getBooking().getId());
						ContractorDashBoardNew.prepareStartJobAlarm();
						// If no activity is recorded, the UI update and callback are skipped, but
						// the dialog is still dismissed below.
						if(MainApplication.sLastActivity!=null){
							MainApplication.sLastActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										progressBar3.setVisibility(View.GONE);
										tv_confirm.setVisibility(View.VISIBLE);
										if(generalCallback!=null){
											generalCallback.onSuccess();
										}
										// Four outcomes follow. "success" shows the notified
										// snackbar, and "error" only logs. A reply carrying SMS
										// text offers to send it by hand. Anything else, or no
										// message at all, reports a failed notification.
										if(msgResponse!=null && msgResponse.getMsg()!=null){
											if(msgResponse.getMsg().equalsIgnoreCase("success")){
												Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.customer_successfully_notified), Snackbar.LENGTH_LONG).show();
											}else if(msgResponse.getMsg().equalsIgnoreCase("error")){
												Log.i("sms", "updated, no need for sms end time passed");
											}else if(msgResponse.getSms()!=null) {
												showNotifyCustomerDialog(msgResponse.getSms(),msgResponse.getMobile1_formatted());
											}else{
											Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
											}
										}else{
											Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.failed_notify_customer), Snackbar.LENGTH_LONG).show();
										}
										tv_cancel.setEnabled(true);
									}catch (Exception e){
										e.printStackTrace();
									}

								}
							});
						}
						// Only the success path dismisses the dialog here. The error path keeps it
						// open so the user can try again.
						try {
							dismissAllowingStateLoss();
						}catch (Exception e){
							e.printStackTrace();
						}
						break;
						// The server refused the status. The buttons are restored and the user is
						// asked to retry, and nothing is saved locally.
						case error:
							if(MainApplication.sLastActivity!=null){
								MainApplication.sLastActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											tv_cancel.setEnabled(true);
											progressBar3.setVisibility(View.GONE);
											tv_confirm.setVisibility(View.VISIBLE);
											Snackbar.make(contractorDashBoardNew.toolbarBottom, MainApplication.sLastActivity.getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
										}catch (Exception e){
											e.printStackTrace();
										}

									}
								});
							}
							break;
					default:
						break;
					}
				}else{
					// Without a usable reply, the arrival is recorded offline without queuing an
					// SMS status.
					if(MainApplication.sLastActivity!=null){
						MainApplication.sLastActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									progressBar3.setVisibility(View.GONE);
									tv_confirm.setVisibility(View.VISIBLE);
									tv_cancel.setEnabled(true);
									offlineErrorAction(false);
								}catch (Exception e){
									e.printStackTrace();
								}

							}
						});
					}
				}
			}
		});
		thread.start();
	}


	/**
	 * Marks the visit as arrived locally when the server can't be reached. saveSmsStatus is true
	 * only when there was no connection before sending, so the "arrived" SMS status is queued
	 * then; on a failed or empty response it is false and no SMS status is queued.
	 */
	private void offlineErrorAction(boolean saveSmsStatus){
		// The status row is saved first, then the visit is updated in memory and in the database.
		saveOfflineTodayScheduledVisitJobStatus();
		// A base visit updates both the booking and its multiple-day row. Otherwise only the
		// multiple-day row changes, while updateBooking still runs below in both cases.
		if(bookingDashboard.getBookingMultipleDays().is_base()){
			bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(3);
			bookingDashboard.getBooking().setScheduled_visit_job_status(3);
			bookingDashboard.getBooking().setJob_status_time(new Date());
			bookingDashboard.getBookingMultipleDays().setJob_status_time(new Date());
			bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
			bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());
			BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
		}else{
			bookingDashboard.getBookingMultipleDays().setScheduled_visit_job_status(3);
			bookingDashboard.getBookingMultipleDays().setJob_status_time(new Date());
			bookingDashboard.getBookingMultipleDays().setVisit_latitude(gps.getLatitude());
			bookingDashboard.getBookingMultipleDays().setVisit_longitude(gps.getLongitude());
			BookingMultipleDays.createOrupdateDate(bookingDashboard.getBookingMultipleDays());
		}
		// Both branches save the booking, and only the first also queues the arrived SMS status,
		// stamped with the current time.
		if(saveSmsStatus){
			bookingDashboard.getBooking().updateBooking();
			SmsJobStatus.saveSmsJobStatus(bookingDashboard.getBooking().getId(),
					Calendar.getInstance().getTime(),"arrived",
					bookingDashboard.getBookingMultipleDays().is_base(),
					bookingDashboard.getBookingMultipleDays().getId());
		}else{
			bookingDashboard.getBooking().updateBooking();
		}
		//Close Arrive now Alarm Receiver
		ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity,bookingDashboard.getBooking().getId());
		ContractorDashBoardNew.prepareStartJobAlarm();
		if(generalCallback!=null) {
			generalCallback.onSuccess();
		}
		// Ends the offline path the same way as an online success: callback first, then dismissal.
		dismissAllowingStateLoss();
	}
	/**
	 * The prompt is built on MainApplication.sLastActivity and posted to its UI thread, so it does
	 * not rely on this dialog, which the success path dismisses.
	 */
	private void showNotifyCustomerDialog(final String msg, final String phoneNumber ) {
		if(MainApplication.sLastActivity!=null){
			MainApplication.sLastActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getString(R.string.notify_customer_sms)).setMessage(getString(R.string.notify_customer_sms_msg)).setPositiveButton(getString(R.string.send_capital), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								try {
									// An smsto: intent opens a messaging app with the customer's
									// number and the server's text filled in, and the user still
									// sends it. Failures are recorded in Crashlytics.
									Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
									smsIntent.putExtra("sms_body",msg);
									MainApplication.sLastActivity.startActivity(smsIntent);
								}catch (Exception e){
                                    e.printStackTrace();
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Declining closes the prompt and sends no message.
								dialogInterface.dismiss();
							}
						}).create().show();
					}catch (Exception e){
                        e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
					}

				}
			});
		}

	}
}
