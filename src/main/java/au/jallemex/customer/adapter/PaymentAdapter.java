/*
 * Binds a list of customer payments into tappable cards. Each card shows the received date, the
 * paid amount plus tip after the currency symbol, and the booking address. It also shows either
 * the masked card number with a brand icon or the payment type. The date formatter is built once
 * in the constructor from the caller's pattern and reused on every bind. Tapping a card looks up
 * the colour of the payment's booking status among the allowed statuses of type "booking". It then
 * opens PaymentDetailsActivity with the payment, that colour and a fragment type of 1.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.CustomerPayment;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.customer.activity.PaymentDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	/**
	 * Both formatters use Locale.US, so month and day names in the patterns come out in English
	 * whatever the device language is.
	 */
	private SimpleDateFormat sdfDayNumMonthYear, sdfTime24Hours;
	private String currency_symbol;
	/**
	 * Scanned on every tap to turn a booking status name into its colour; only entries whose type
	 * is "booking" take part.
	 */
	private List<AllowedBookingStatus> allowedBookingStatusList;
	private List<CustomerPayment> mDataSet;

	Context context;

	/**
	 * Both format strings must be valid SimpleDateFormat patterns; a bad one throws
	 * IllegalArgumentException here, not later at bind time.
	 */
	public PaymentAdapter(List<CustomerPayment> mDataSet, Context mContext, String mSelectedJobDateFormat, String mSelectedTimeFormat, String currency_symbol, List<AllowedBookingStatus> allowedBookingStatusList) {
		this.mDataSet = mDataSet;
		this.context = mContext;
		sdfDayNumMonthYear = new SimpleDateFormat(mSelectedJobDateFormat, Locale.US);
		sdfTime24Hours = new SimpleDateFormat(mSelectedTimeFormat, Locale.US);
		this.currency_symbol = currency_symbol;
		this.allowedBookingStatusList = allowedBookingStatusList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// attachToRoot is false because RecyclerView attaches the row itself; the parent is still
		// passed so the layout's XML layout params apply.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.customer_item_payment_details, viewGroup, false);
		return new ItemViewHolder(view);

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		// A null entry still takes a row in getItemCount but binds nothing, so a recycled holder
		// keeps the views it had before.
		if (mDataSet.get(position) != null){
			final ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.tvDate.setText(sdfDayNumMonthYear.format(mDataSet.get(position).getReceived_date()));
			// The tip is added before formatting, so a payment of 40 with a tip of 5.5 is shown as
			// the symbol followed by 45.5 in CustomerUtils.precision's format.
			String price = CustomerUtils.fromHtml(currency_symbol) + CustomerUtils.precision.format(mDataSet.get(position).getPaid_amount() + mDataSet.get(position).getTip_amount());
			itemHolder.tvPrice.setText(price);
			itemHolder.tvAddress.setText(mDataSet.get(position).getBooking_address());
			// A card type counts as present only when it is non-blank after trimming; otherwise
			// the payment type text is shown in place of a masked card.
			if (mDataSet.get(position).getCard_type()!=null && !mDataSet.get(position).getCard_type().trim().equalsIgnoreCase("")) {
				itemHolder.tvCardNum.setText(mDataSet.get(position).getMasked_card());
			}else{
				itemHolder.tvCardNum.setText(mDataSet.get(position).getPayment_type());
			}

			// A missing card type is shown like an empty one
			if (mDataSet.get(position).getCard_type() == null || mDataSet.get(position).getCard_type().equalsIgnoreCase("")) {
				// Only this branch makes rl_payment_method visible; the card branches set only the
				// icon's visibility.
				itemHolder.rl_payment_method.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.ic_credit_card);

			} else if (mDataSet.get(position).getCard_type().equalsIgnoreCase("visa")) {

				// Brand names are matched case-insensitively but untrimmed, so "VISA" matches
				// here. A type of "   " shows the payment type text above, skips the empty check
				// and ends in the last branch with the icon hidden.
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.ic_payment_visa);
			} else if (mDataSet.get(position).getCard_type().equalsIgnoreCase("mastercard")) {
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.ic_payment_mastercard);
			} else if (mDataSet.get(position).getCard_type().equalsIgnoreCase("japanese_credit_bureau")) {
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.cc_jcb);
			}else if (mDataSet.get(position).getCard_type().equalsIgnoreCase("american_express")) {
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.ic_payment_amex);
			}else if (mDataSet.get(position).getCard_type().equalsIgnoreCase("diners_club")) {
				itemHolder.ivImgCard.setVisibility(View.VISIBLE);
				itemHolder.ivImgCard.setImageResource(R.drawable.ic_payment_diners);
			}else {
				// Unknown brands hide the icon instead of falling back to the generic card icon
				// used for an empty type.
				itemHolder.ivImgCard.setVisibility(View.GONE);
			}
			// The listener is replaced on every bind, so a recycled card always opens the payment
			// at the position captured for this bind.
			itemHolder.cvPaymentDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Disabling the card before starting the activity stops a quick double tap
					// from opening two detail screens; CustomerUtils.enableClick turns it back on.
					itemHolder.cvPaymentDetails.setEnabled(false);
					// Stays empty when no booking-type status matches, so the details screen then
					// receives an empty colour string.
					String colorStatus = "";
					for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatusList) {
						if (allowedBookingStatus.getType().equalsIgnoreCase("booking")) {
							// The first booking-type entry whose name matches the payment's
							// status, ignoring case, supplies the colour.
							if (allowedBookingStatus.getName().equalsIgnoreCase(mDataSet.get(position).getBooking_status())) {
								colorStatus = allowedBookingStatus.getColor();
								break;
							}
						}
					}
					Intent intent = new Intent(context, PaymentDetailsActivity.class);
					intent.putExtra("fragmentType", 1);
					// putExtra accepts the payment only because CustomerPayment is Serializable or
					// Parcelable.
					intent.putExtra("payment", mDataSet.get(position));
					intent.putExtra("colorStatus", colorStatus);
					context.startActivity(intent);
					CustomerUtils.enableClick(itemHolder.cvPaymentDetails);
				}
			});
		}

	}

	@Override
	public int getItemCount() {
		return mDataSet.size();
	}

	/**
	 * Looks up each row's views once when the row is inflated, so binding does no view searches.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder{
		TextView tvDate, tvPrice, tvCardNum, tvAddress;
		CardView cvPaymentDetails;
		ImageView ivImgCard;
		ViewGroup rl_payment_method;

		private ItemViewHolder(View itemView) {
			super(itemView);
			tvDate = (TextView) itemView.findViewById(R.id.tv_date);
			tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			tvCardNum = (TextView) itemView.findViewById(R.id.tv_card_num);
			tvAddress = (TextView) itemView.findViewById(R.id.tv_address);
			cvPaymentDetails = (CardView) itemView.findViewById(R.id.cv_payment_details);
			ivImgCard = (ImageView)itemView.findViewById(R.id.iv_img_card);
			rl_payment_method = (ViewGroup)itemView.findViewById(R.id.rl_payment_method);
		}
	}


}
