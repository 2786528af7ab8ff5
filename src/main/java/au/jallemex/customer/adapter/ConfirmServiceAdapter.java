/*
 * Shows the services of a booking being confirmed as a numbered list, each with its price, an edit
 * link and a remove link. Edit opens GetQuoteActivity for that service, with the result going to
 * MainApplication.sLastActivity. Remove asks for confirmation and then either drops the row only
 * on the device, or drops it and sends the shortened list to the server. In the server case,
 * saveEstimate builds a form body from the adapter list and the shared newBooking, a worker thread
 * posts it, and handlingSaveEstimateResponse either keeps the removal or puts the row back through
 * restoreRemovedService. All list and view changes go through the UI thread.
 */
package au.jallemex.customer.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.fragment.ConfirmServicesFragment;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static au.jallemex.customer.utils.CustomerUtils.newBooking;

public class ConfirmServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * The caller's list, edited in place by removals and restores; saveEstimate copies its current
   * contents into newBooking before building a request.
   */
  private ArrayList<NewBookingServices> mDataSet;
  /**
   * Supplies the currency symbol and strings, and is told when the list changes; several paths
   * check it for null before use.
   */
  private ConfirmServicesFragment fragment;

  public ConfirmServiceAdapter(ArrayList<NewBookingServices> myDataSet, ConfirmServicesFragment f) {
    this.mDataSet = myDataSet;
    this.fragment = f;
  }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int ViewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.customer_confirm_service_item, parent, false);

    return new CustomerConfirmServiceItemHolder(view);
  }

  /**
   * The listeners capture the position at bind time, so rows after a removal must be rebound (see
   * notifyItemRangeChanged) or their edit and remove links would act on the wrong index.
   */
  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    final CustomerConfirmServiceItemHolder itemHolder = (CustomerConfirmServiceItemHolder) holder;
    itemHolder.tv_service_name.setText(mDataSet.get(position).getServiceName());
    itemHolder.tv_num.setText(String.valueOf(position + 1));
    itemHolder.tv_service_details.setVisibility(View.GONE);

    // Free services show an empty price; paid ones show the HTML-decoded currency symbol followed
    // by the subtotal formatted with precision4.
    if (!mDataSet.get(position).getIs_free()) {
      final String s =
          CustomerUtils.fromHtml(fragment.getCurrency_symbol()) + CustomerUtils.precision4.format(
              mDataSet.get(position).getSubTotal());
      itemHolder.tv_price.setText(s);
    } else {
      itemHolder.tv_price.setText("");
    }
    itemHolder.tv_edit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Disabling the link stops a quick second tap from launching the quote screen twice;
        // CustomerUtils.enableClick is then handed the view.
        itemHolder.tv_edit.setEnabled(false);
        Intent returnIntent = new Intent(v.getContext(), GetQuoteActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bookingService", mDataSet.get(position));
        bundle.putInt("serviceIndex", position);
        // The mode passed on depends on MakeBookingActivity.isAddEdit: 4 when it is 2, otherwise
        // 1. GetQuoteActivity gets both the service and its index in this list.
        if (MakeBookingActivity.isAddEdit == 2) {
          bundle.putInt("isAddEdit", 4);
        } else {
          bundle.putInt("isAddEdit", 1);
        }
        (new ActivityBridge(v.getContext())).putData(bundle, returnIntent);
        // The activity is started from sLastActivity with request code 100, so that activity, not
        // this adapter, receives the edited service.
        MainApplication.sLastActivity.startActivityForResult(returnIntent, 100);
        CustomerUtils.enableClick(itemHolder.tv_edit);
      }
    });

    itemHolder.tv_remove.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        deleteServiceDialog(mDataSet, v.getContext(), position);
      }
    });
    // Only the last row hides its divider; every other row shows it.
    if (position == getItemCount() - 1)
      itemHolder.divider.setVisibility(View.GONE);
    else
      itemHolder.divider.setVisibility(View.VISIBLE);
  }

  /**
   * Builds and shows the confirm dialog for removing the row at position. OK either removes
   * locally or removes and saves the estimate on the server; Cancel only closes the dialog.
   */
  private void deleteServiceDialog(final ArrayList<NewBookingServices> mDataSet,
      Context context, final int position) {
    final Dialog dialog = new Dialog(context);
    dialog.setCanceledOnTouchOutside(false);
    if (dialog.getWindow() != null) {
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_new_design);
    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog fills the screen width and its
    // height fits its content.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, -2);
    TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_new_design_tvTitle);
    TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_new_design_tvMessage);
    final TextView tvOk = (TextView) dialog.findViewById(R.id.dialog_new_design_tvOk);
    TextView tvCancel = (TextView) dialog.findViewById(R.id.dialog_new_design_tvCancel);
    final ProgressBar pb_remove = (ProgressBar) dialog.findViewById(R.id.pb_remove);

    tvCancel.setVisibility(View.VISIBLE);

    // The message is parsed as HTML so the service name and price appear in bold, as in the remove
    // text followed by "<b>Name $price?</b>".
    tvMessage.setText(CustomerUtils.fromHtml(
        MainApplication.sLastActivity.getString(R.string.remove_msg) + " <b>" + mDataSet.get(
            position).getServiceName() + " " + CustomerUtils.fromHtml(fragment.getCurrency_symbol())
            + CustomerUtils.precision4.format(mDataSet.get(position).getSubTotal()) + "?</b>"));
    tvTitle.setVisibility(View.GONE);
    tvOk.setText(R.string.remove);
    tvCancel.setText(R.string.cancel);
    tvOk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Disabling OK keeps a second tap from removing another row or sending a second request
        // while this one runs.
        tvOk.setEnabled(false);
        // The removed service is held here so it can be added back if the server rejects the
        // update. On restore it is put back at its old index.
        final NewBookingServices newBookingServicesTemp = (NewBookingServices) mDataSet.get(
            position);
        // With isAddEdit equal to 2, or with one service or none, the removal is kept only on the
        // device and nothing is sent to the server.
        if (MakeBookingActivity.isAddEdit == 2 || mDataSet.size() <= 1) {
          mDataSet.remove(position);
          notifyItemRemoved(position);
          // Rebinding from the removed index to the end renumbers the later rows and refreshes the
          // positions their listeners captured.
          notifyItemRangeChanged(position, mDataSet.size());

          if (mDataSet.size() == 0) {
            // An empty list is flagged on newBooking so later steps know the last service was
            // deleted.
            newBooking.setDeleteLastService(true);
          }

          if (fragment != null
              && fragment.getActivity() != null
              && fragment.getActivity() instanceof MakeBookingActivity) {
            ((MakeBookingActivity) fragment.getActivity()).refreshTotal();
          }
          if (fragment != null) {
            fragment.checkListSize();
          }

          dialog.dismiss();
        } else {
          // update the estimate on the server; the removed item is restored if that fails
          // The item is removed before saveEstimate() runs because the request is built from
          // mDataSet. The server therefore sees the list without this service, and the removed
          // item is kept in newBookingServicesTemp.
          mDataSet.remove(position);
          notifyItemRemoved(position);
          notifyItemRangeChanged(position, mDataSet.size());
          // Built on the UI thread while mDataSet is not being changed; the worker thread only
          // sends it.
          final FormBody.Builder estimateBody = saveEstimate();
          // The network call runs off the UI thread; every view change it causes is posted back
          // with runOnUiThread.
          new Thread(new Runnable() {
            @Override public void run() {

              // Replaces the OK button with the dialog's spinner while the request is in flight.
              showProgress(pb_remove, tvOk);

              final NewBookingResponse response =
                  RequestWrapper.createEstimateByCustomer(estimateBody);
              handlingSaveEstimateResponse(response, position, dialog, newBookingServicesTemp);
            }
          }).start();
        }
      }
    });
    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Does nothing if there is no current activity to post to.
   */
  private void showProgress(final ProgressBar pb_remove, final TextView tvOk) {
    if (MainApplication.sLastActivity != null) {
      MainApplication.sLastActivity.runOnUiThread(new Runnable() {
        @Override public void run() {
          pb_remove.setVisibility(View.VISIBLE);
          tvOk.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Copies mDataSet into newBooking and builds a JSON "booking_object" from the estimate id, one
   * entry per service, the customer id and the address fields. Returns a form builder that holds
   * that object and, when available, an access token and customer id. It sets newBooking's free
   * flag only when it succeeds, and returns null on a JSONException.
   */
  private FormBody.Builder saveEstimate() {
    final ArrayList<NewBookingServices> mNewBookingServices = new ArrayList<>();
    if (mDataSet != null) {
      mNewBookingServices.addAll(mDataSet);
    }
    newBooking.setNewBookingServices(mNewBookingServices);
    JSONObject jsonObject = new JSONObject();
    try {
      final JSONArray jsonArray = new JSONArray();
      final List<NewBookingServices> mSubServices = newBooking.getNewBookingServices();
      jsonObject.put("booking_id", newBooking.getEstimate_id());
      // Stays true only if every service is free; an empty list leaves it true.
      boolean isFree = true;
      // Counts repeats of each service id so each copy gets its own clone number. For ids [5, 7,
      // 5, 5], the clone values sent are 0, 0, 1, 2.
      HashMap<Integer, Integer> cloneMap = new HashMap<>();
      if (mSubServices != null && mSubServices.size() > 0) {
        for (int i = 0; i < mSubServices.size(); i++) {
          Integer cloneID = cloneMap.get(mSubServices.get(i).getServiceID());
          // tinh clone
          if (cloneID == null) {
            cloneID = 0;
            cloneMap.put(mSubServices.get(i).getServiceID(), cloneID );
          } else {
            cloneID = cloneID + 1;
            cloneMap.put(mSubServices.get(i).getServiceID(), cloneID);
          }

          if (!mSubServices.get(i).getIs_free()) {
            isFree = false;
          }
          JSONObject services = new JSONObject();
          services.put("service_id", CustomerUtils.fixRequestObjects(mSubServices.get(i).getServiceID() + ""));
          services.put("quantity", Utils.fixRequestObjects(mSubServices.get(i).getTempSize() + ""));
          services.put("service_rate", CustomerUtils.fixRequestObjects(mSubServices.get(i).getSelectedServiceRateID() + ""));
          services.put("unit_price", Utils.fixRequestObjects(mSubServices.get(i).getTempPrice() + ""));

          services.put("min_price", CustomerUtils.fixRequestObjects(mSubServices.get(i).getMinPrice() + ""));
          services.put("service_time", CustomerUtils.fixRequestObjects(mSubServices.get(i).getEstimate_hours() + ""));
          services.put("tax_rate_id", CustomerUtils.fixRequestObjects(mSubServices.get(i).getTaxRate().getTaxRateId() + ""));
          services.put("tax_value", CustomerUtils.fixRequestObjects(mSubServices.get(i).getTaxRate().getTaxRateValue() + ""));
          services.put("clone", cloneID);
          final List<ContractorAttribute> serviceAttribute = mSubServices.get(i).getServiceAttributeList();

          //add attribute list
          final JSONArray attribute = new JSONArray();
          if (serviceAttribute != null && serviceAttribute.size() > 0) {
            for (ContractorAttribute item : serviceAttribute) {
              JSONObject attr = new JSONObject();
              // Multiselect and set attributes send parallel arrays of value ids and costs.
              // Dropdown and Enum send a single value. Any other type sends its default value and
              // its own cost.
              switch (item.getContractor_attribute_type()) {
                case multiselect:
                case set:
                  Collection<ContractorAttributeListValue> listValue = item.getContractorAttributeListValue();
                  attr.put("attribute_id", CustomerUtils.fixRequestObjects(item.getAttribute_id() + ""));
                  JSONArray attrValueIDs = new JSONArray();
                  JSONArray attrValueCosts = new JSONArray();
                  if (listValue != null && !listValue.isEmpty()) {
                    for (ContractorAttributeListValue value : listValue) {
                      attrValueIDs.put(value.getAttribute_value_id());
                      attrValueCosts.put(value.getCost());
                    }
                  }
                  attr.put("value_id", attrValueIDs);
                  attr.put("cost", attrValueCosts);
                  break;
                case dropdown:
                case Enum:
                  attr.put("attribute_id", CustomerUtils.fixRequestObjects(item.getAttribute_id() + ""));
                  Collection<ContractorAttributeListValue> contractorAttributeListValue =
                      item.getContractorAttributeListValue();
                  if (contractorAttributeListValue != null && !contractorAttributeListValue.isEmpty()) {
                    // Each pass overwrites value_id and cost, so the pair sent is the last one in
                    // the collection's iteration order.
                    for (ContractorAttributeListValue value : contractorAttributeListValue) {
                      attr.put("value_id", CustomerUtils.fixRequestObjects(value.getAttribute_value_id() + ""));
                      attr.put("cost", value.getCost());
                    }
                  } else {
                    // With no selected value, empty strings are sent for both keys.
                    attr.put("value_id", "");
                    attr.put("cost", "");
                  }
                  break;
                default:
                  attr.put("attribute_id", CustomerUtils.fixRequestObjects(item.getAttribute_id() + ""));
                  attr.put("value_id",
                      CustomerUtils.fixRequestObjects(item.getContractor_attribute_default_value() + ""));
                  attr.put("cost", Utils.fixRequestObjects(item.getCost() + ""));
                  break;
              }
              attribute.put(attr);
            }
          }
          services.put("attributes", attribute);

          jsonArray.put(services);
        }
      }

      jsonObject.putOpt("services", jsonArray);
      // The stored customer id uses -1 to mean absent; in that case customer_id is left out of the
      // JSON.
      SharedPreferences prefs =
          MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
      final int customerID = prefs.getInt("customer_id", -1);
      final String access_token = prefs.getString("access_code", "");
      if (customerID != -1) {
        jsonObject.put("customer_id", customerID + "");
      }

      jsonObject.put("customer-postcode", newBooking.getBookingPostCode());
      jsonObject.put("suburb", newBooking.getBookingSubUrb());
      jsonObject.put("customer_unitLotNumber", newBooking.getBookingUnitNumber());
      jsonObject.put("street_number", newBooking.getBookingStreetNumber());
      jsonObject.put("street_name", newBooking.getBookingStreetName());
      jsonObject.put("city_id", newBooking.getBookingCityId());
      jsonObject.put("state", newBooking.getBookingState());
      jsonObject.put("company_id", Constants.COMPANY_ID);
      jsonObject.put("address_id", newBooking.getAddressID());

      FormBody.Builder builder = new FormBody.Builder();
      builder.add("booking_object", jsonObject.toString());
      // The token held on newBooking takes priority over the stored access_code. If neither is
      // set, no token or customer id is added to the form.
      if (newBooking.getAccessToken() != null) {
        builder.add("access_token", newBooking.getAccessToken());
        builder.add("customer_id", newBooking.getCustomer_id() + "");
      } else if (access_token != null && !access_token.equalsIgnoreCase("")) {
        builder.add("access_token", access_token);
        builder.add("customer_id", customerID + "");
      }

      newBooking.setFree(isFree);
      return builder;
    } catch (JSONException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }
    return null;
  }

  /** Puts a removed service back at its old index and closes the dialog, on the UI thread. */
  private void restoreRemovedService(final int position, final Dialog dialog,
      final NewBookingServices newBookingServicesTemp) {
    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        dialog.dismiss();
        // The list is one shorter than when the item was removed, so the old index is still in
        // range. notifyDataSetChanged rebinds every row, which renumbers them and refreshes their
        // captured positions.
        mDataSet.add(position, newBookingServicesTemp);
        notifyDataSetChanged();
        if (fragment != null
            && fragment.getActivity() != null
            && fragment.getActivity() instanceof MakeBookingActivity) {
          ((MakeBookingActivity) fragment.getActivity()).refreshTotal();
        }
      }
    });
  }

  /**
   * Runs on the worker thread. Success keeps the removal and stores the new estimate id. An error
   * response, one without a type, or none at all, restores the removed service and shows a message.
   */
  private void handlingSaveEstimateResponse(final NewBookingResponse response, final int position,
      final Dialog dialog, final NewBookingServices newBookingServicesTemp) {
    // A null response restores the removed service and closes the dialog, like an error.
    if (response != null) {
      if (response.getType() != null) {
        switch (response.getType()) {
          case success:
            // Storing the returned booking id makes later saves update this estimate.
            newBooking.setEstimate_id(response.getBooking_id());
            // The customer token and id are replaced only when the server returns a non-empty
            // token.
            if (response.getAccessToken() != null
                && !response.getAccessToken().equalsIgnoreCase("")) {
              newBooking.setAccessToken(response.getAccessToken());
              newBooking.setCustomer_id(response.getCustomer_id());
            }
            if (MainApplication.sLastActivity != null) {
              MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  // The item was already taken out of mDataSet and RecyclerView was told before
                  // the request was sent.
                  if (fragment != null
                      && fragment.getActivity() != null
                      && fragment.getActivity() instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) fragment.getActivity()).refreshTotal();
                    // checkListSize is reached only when the fragment's activity is a
                    // MakeBookingActivity.
                    fragment.checkListSize();
                  }
                  dialog.dismiss();
                }
              });
            }

            break;
          case error:
            // The restore is posted to the UI thread, so the error dialog is requested before the
            // row actually reappears.
            restoreRemovedService(position, dialog, newBookingServicesTemp);
            MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error),
                "" + response.getMessage());

            break;
        }
      } else {
        restoreRemovedService(position, dialog, newBookingServicesTemp);
        MsgWrapper.MsgWrongFromServer();
      }
    } else {
      restoreRemovedService(position, dialog, newBookingServicesTemp);
      MsgWrapper.MsgWrongFromServer();
    }
  }

  /**
   * Turns a time in decimal hours into text. The value is formatted with precision5 and split at
   * the dot; the integer part is the hours, and the fraction digits times 0.6, rounded by round2,
   * give the minutes. If the formatted value were "1.50", 50 × 0.6 = 30 would give "1:30" plus the
   * hour suffix. If it were "0.50", the result would be "00:30" plus the minute suffix.
   */
  private String estDuration(double totalTime) {
    StringBuilder duration = new StringBuilder();
    try {
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
      DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
      String totalTimeString = CustomerUtils.precision5.format(totalTime);
      String[] totalTimeArray = totalTimeString.split("\\.");

      // A formatted value with no dot leaves index 1 out of range; the catch below then returns
      // whatever was built so far, which is empty.
      if (totalTimeArray[1] != null && totalTimeArray[1].length() > 0) {
        Double sMinutes = CustomerUtils.round2(Integer.parseInt(totalTimeArray[1]) * 0.6);
        String[] estTimeHourMin = sMinutes.toString().split("\\.");
        if (Integer.parseInt(totalTimeArray[0]) == 0) {
          duration.append(CustomerUtils.twoDigitString(Integer.parseInt(totalTimeArray[0])));
        } else {
          duration.append(Integer.parseInt(totalTimeArray[0]));
        }
        // Zero minutes add no ":mm" part, so "2.00" would give just "2" plus the hour suffix.
        if (estTimeHourMin[0] != null
            && estTimeHourMin[0].length() > 0
            && !estTimeHourMin[0].equalsIgnoreCase("0")) {
          duration.append(":").append(CustomerUtils.twoDigitString(Integer.parseInt(estTimeHourMin[0])));
        }

        if (Integer.parseInt(totalTimeArray[0]) == 0) {
          duration.append(fragment.getString(R.string.utils_min));
        } else {
          duration.append(fragment.getString(R.string.utils_h));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    return duration.toString();
  }

  @Override public int getItemCount() {
    return mDataSet.size();
  }

  /**
   * Looks up each row's views once when the row is inflated, so binding only sets values on them.
   */
  private static class CustomerConfirmServiceItemHolder extends RecyclerView.ViewHolder {
    TextView tv_edit;
    TextView tv_remove;
    TextView tv_num;
    TextView tv_service_name;
    TextView tv_service_details;
    TextView tv_area;
    TextView tv_price;
    View divider;
    ProgressBar pb_remove;

    private CustomerConfirmServiceItemHolder(View itemView) {
      super(itemView);
      tv_edit = (TextView) itemView.findViewById(R.id.tv_edit);
      tv_remove = (TextView) itemView.findViewById(R.id.tv_remove);
      tv_num = (TextView) itemView.findViewById(R.id.tv_num);
      tv_service_name = (TextView) itemView.findViewById(R.id.tv_service_name);
      tv_service_details = (TextView) itemView.findViewById(R.id.tv_service_details);
      tv_area = (TextView) itemView.findViewById(R.id.tv_area);
      tv_price = (TextView) itemView.findViewById(R.id.tv_price);
      divider = itemView.findViewById(R.id.divider);
      pb_remove = (ProgressBar) itemView.findViewById(R.id.pb_remove);
    }
  }
}
