/*
 * Asks whether to resume a booking quote that was saved earlier but not finished. Cancel clears
 * the saved quote, resets the shared booking state in CustomerUtils and reports 0 to the callback.
 * Submit copies the saved services, properties and address back into CustomerUtils.newBooking and
 * newBookingServicesList, then reports 1. Both paths dismiss the dialog, and the caller decides
 * what to do next from the number passed to onSuccess.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class UnfinishedQuoteDialog extends DialogFragment {
 GeneralCallback generalCallback;
 /**
  * Captured in onAttach only when the host is an AppCompatActivity and null otherwise;
  * finishActivity uses it.
  */
 AppCompatActivity context;

 public static UnfinishedQuoteDialog newInstance(GeneralCallback generalCallback) {
  UnfinishedQuoteDialog unfinishedQuoteDialog=new UnfinishedQuoteDialog();
  unfinishedQuoteDialog.setData(generalCallback);
  return unfinishedQuoteDialog;
 }

 public void setData(GeneralCallback generalCallback) {
  this.generalCallback = generalCallback;
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
 }

 @Nullable
 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
  if (getDialog().getWindow() != null) {
   getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
  // The transparent window background leaves only the inflated content visible.
  getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  return super.onCreateView(inflater, container, savedInstanceState);
 }

 @NonNull
 @Override
 public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
  View v = View.inflate(getActivity(), R.layout.customer_unfinished_quote_dialog, null);

  TextView tv_cancel = v.findViewById(R.id.tv_cancel);
  TextView tv_submit = v.findViewById(R.id.tv_submit);

  ProgressBar pb_load=v.findViewById(R.id.pb_load);

  tv_cancel.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // Clears the stored copy first, then the in-memory service list and resume flag, and only then
    // calls resetBooking.
    CustomerSharedPreferenceConstant.clearTempUnFinishedQuote(MainApplication.sLastActivity);
    CustomerUtils.newBookingServicesList.clear();
    CustomerUtils.newBooking.setFrom_unfinished_quote(false);
    CustomerUtils.resetBooking();
    // The callback receives 0 for cancel and 1 for resume; with no callback the dialog simply
    // closes.
    if(generalCallback!=null) generalCallback.onSuccess(0);
    dismissAllowingStateLoss();
   }
  });


  tv_submit.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {

    // A null bundle means no saved quote: booking state is left unchanged, but the dialog still
    // closes and reports 1.
    Bundle bundle = CustomerSharedPreferenceConstant.getTempUnFinishedQuote(getContext());
    if (bundle != null) {
     ArrayList<NewBookingServices> bookingServices = bundle.getParcelableArrayList("bookingService");
     // Cleared before restoring, so the saved services replace the current list instead of being
     // appended to it.
     CustomerUtils.newBookingServicesList.clear();

     /** customer address details */
     BookingAddress bookingAddress = (BookingAddress) bundle.getSerializable("bookingAddress");
     ArrayList customerProperties=bundle.getParcelableArrayList("customerProperty");
     ArrayList customerProperitiesViews=bundle.getParcelableArrayList("customerPropertyView");
     // Properties are restored only when the saved list is non-empty, which also marks them to be
     // saved later. The property views are restored only inside that branch, and only when they
     // are non-empty too.
     if(customerProperties!=null && !customerProperties.isEmpty()) {
      CustomerUtils.newBooking.setNewCustomerProperty(new ArrayList<>(customerProperties));
      CustomerUtils.newBooking.setSave_customer_property_from_unfinished_quote(true);
      if(customerProperitiesViews!=null && !customerProperitiesViews.isEmpty())  CustomerUtils.newBooking.setCustomerProperities(new ArrayList<>(customerProperitiesViews));
     }

     if (bookingServices != null && !bookingServices.isEmpty()) {
      // The contains check adds a service only once, by NewBookingServices equality, so a service
      // saved twice is restored once.
      for (int i=0; i < bookingServices.size(); i++)
        if (!CustomerUtils.newBookingServicesList.contains(bookingServices.get(i)))
        CustomerUtils.newBookingServicesList.add(bookingServices.get(i));

      // The address is applied only when at least one service was restored.
      if (bookingAddress != null) {
       CustomerUtils.newBooking.setAddressSelected(true);
       // A non-zero id restores a saved address by id with mobile/fixed set false. Id 0 restores a
       // typed-in address, including the unit or lot number, with mobile/fixed set true. Both pass
       // an empty string as the eighth argument.
       if (bookingAddress.getId() != 0) {
        CustomerUtils.newBooking.setMobileOrFixedSelected(false);
        CustomerUtils.setNewBookingAddressWithID(bookingAddress.getId(), bookingAddress.getBooking_address(), bookingAddress.getState(), bookingAddress.getPostcode(), bookingAddress.getStreet_address(), bookingAddress.getStreet_number(), bookingAddress.getSuburb(), "", bookingAddress.getCountry_code(), bookingAddress.getCity_id(), bookingAddress.getCity_name(), bookingAddress.getLat(), bookingAddress.getLon());
       } else {
        CustomerUtils.newBooking.setMobileOrFixedSelected(true);
        CustomerUtils.setNewBookingAddress(bookingAddress.getBooking_address(), bookingAddress.getUnit_lot_number(), bookingAddress.getState(), bookingAddress.getPostcode(), bookingAddress.getStreet_address(), bookingAddress.getStreet_number(), bookingAddress.getSuburb(), "", bookingAddress.getCountry_code(), bookingAddress.getCity_id(), bookingAddress.getCity_name(), bookingAddress.getLat(), bookingAddress.getLon());
       }
      }
     }
     // Set whenever a saved bundle existed, even if it held no services.
     CustomerUtils.newBooking.setFrom_unfinished_quote(true);
    }
    // Dismissal is requested before the callback runs, so the caller reacts after the close has
    // begun.
    dismissAllowingStateLoss();
    if(generalCallback!=null) generalCallback.onSuccess(1);
   }
  });

  Dialog dialog = new Dialog(MainApplication.sLastActivity);
  // Touching outside does not close the dialog, so the two buttons are the way out.
  dialog.setCanceledOnTouchOutside(false);
  if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
  dialog.getWindow().setGravity(Gravity.CENTER);
  dialog.getWindow().setContentView(v);
  dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  return dialog;
 }

 /**
  * Hides the action view and shows the spinner on sLastActivity's UI thread; any exception is only
  * printed.
  */
 private void showProgress(final TextView action, final ProgressBar progressBar) {
  if (MainApplication.sLastActivity != null) {
   MainApplication.sLastActivity.runOnUiThread(new Runnable() {
    @Override
    public void run() {
     try {
      action.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
     } catch (Exception e) {
      e.printStackTrace();
     }
    }
   });
  }
 }

 /**
  * Reverses showProgress: the action view comes back and the spinner hides, also on the UI thread.
  */
 private void dismissProgress(final TextView action, final ProgressBar progressBar) {
  if (MainApplication.sLastActivity != null) {
   MainApplication.sLastActivity.runOnUiThread(new Runnable() {
    @Override
    public void run() {
     try {
      action.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
     } catch (Exception e) {
      e.printStackTrace();
     }
    }
   });
  }
 }

 @Override
 public void onAttach(@NonNull Context context) {
  super.onAttach(context);
  if (context instanceof AppCompatActivity) {
   this.context = (AppCompatActivity) context;
  }
 }

 @Override
 public void onAttach(@NonNull Activity activity) {
  super.onAttach(activity);
  if (activity instanceof AppCompatActivity) {
   this.context = (AppCompatActivity) activity;
  }
 }

 /**
  * Sets RESULT_OK with an empty intent and then finishes the host. When the host is embedded in a
  * parent activity, the result is set on the parent instead.
  */
 public void finishActivity() {
  Intent intent = new Intent();
  if (context.getParent() == null) {
   // Has no parent activity
   context.setResult(Activity.RESULT_OK, intent);
  } else {
   context.getParent().setResult(Activity.RESULT_OK, intent);
  }
  context.finish();
 }
}
