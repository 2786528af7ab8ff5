/*
 * Shows one pay period's earnings: a date range, a total, and an expandable list with a bookings
 * group and an invoices group, all read from the intent extras. prepareListData turns the extras
 * into header and row strings for the adapter. The list's height is set by hand to fit its visible
 * rows, so the enclosing ScrollView scrolls the whole page. Tapping a row opens booking or invoice
 * details. If the record is not stored locally, it is fetched on a worker thread first, with a
 * progress view shown through showRingProgress and dismissRingProgress.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.EarningsExpandableListAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.PayStatementsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PayStatementsEarnings extends BaseActivity {
	ExpandableListView ex_earnings;
	TextView tvTitle,tvBack,tvDate,tvTotalInvoices;
	Toolbar my_toolbar;
	ViewGroup pb_ex_earnings;
	ScrollView sc_earnings;
	/**
	 * Group header texts. listDataChild maps each header text to its row strings, and both are
	 * filled once by prepareListData.
	 */
	List<String> listDataHeader = new ArrayList<String>();
	HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();

	/**
	 * Replaced by the lists in the intent extras. A tapped child position indexes straight into
	 * these, so their order must match the row order built in prepareListData.
	 */
	private List<PayStatementsResponse.PayStatementsBookings> payStatementsBookings = new ArrayList<>();
	private List<PayStatementsResponse.PayStatementsInvoices> payStatementsInvoices = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_statements_earnings);
		my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		tvTotalInvoices = (TextView) findViewById(R.id.tv_total_invoices);
		tvDate = (TextView) findViewById(R.id.tv_date);
		sc_earnings = (ScrollView) findViewById(R.id.sc_earnings);
		ex_earnings = (ExpandableListView)findViewById(R.id.ex_earnings);
		pb_ex_earnings = (ViewGroup)findViewById(R.id.pb_ex_earnings);

		setSupportActionBar(my_toolbar);
		Utils.setHardwareAcceleratedON(getWindow());
		tvBack = (TextView) findViewById(R.id.tv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.weekly_earnings));

		// Posted so it runs after the first layout pass, putting the page back at its top and
		// giving the ScrollView focus once the list's height has been set.
		sc_earnings.post(new Runnable()
		{
			@Override
			public void run()
			{
				sc_earnings.smoothScrollTo(0, 0);
				sc_earnings.requestFocus();
			}
		});
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Date firstDay = null;
		Date lastDay= null;
		float totalPayment = 0;

		// Bundle.getLong returns 0 for a missing key, so whenever extras exist both dates are set,
		// at worst to the epoch.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			firstDay = new Date(args.getLong("first_day"));
			lastDay = new Date(args.getLong("last_day"));
			totalPayment = args.getFloat("total_payment");
			payStatementsBookings = (List<PayStatementsResponse.PayStatementsBookings>) args.getSerializable("bookings");
			payStatementsInvoices = (List<PayStatementsResponse.PayStatementsInvoices>) args.getSerializable("invoices");
		}

		// With neither date the text stays " - ". A lone last day uses the profile format and a
		// lone first day uses the day format. With both, they are joined as "first - last" in
		// those two formats.
		String fullDate = " - ";
		if (firstDay == null && lastDay!= null) {
			fullDate = Utils.sdfDateProfile.format(lastDay);
		}else if (firstDay != null && lastDay == null) {
			fullDate = Utils.sdfDay.format(firstDay);
		} else if (firstDay != null || lastDay != null) {
			fullDate = Utils.sdfDay.format(firstDay) + " - " + Utils.sdfDateProfile.format(lastDay);
		}

		tvDate.setText(fullDate);

		// Currency prefix followed by the total formatted with Utils.precision.
		String price = Utils.setCurrency() + Utils.precision.format(totalPayment);
		tvTotalInvoices.setText(price);
		// Must run before the adapter is built, because the adapter receives the header list and
		// child map filled here.
		prepareListData();
		ExpandableListAdapter listAdapter = new EarningsExpandableListAdapter(this, listDataHeader, listDataChild);

		ex_earnings.setAdapter(listAdapter);
		ex_earnings.setGroupIndicator(null);
		// Groups with 10 or more children start collapsed, showing only their header, and
		// a tap can toggle them. Smaller groups are forced open, and returning true from the click
		// listener blocks collapsing. The one group listener applies this rule to whichever group
		// is tapped.
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			if (listAdapter.getChildrenCount(i) >= 10) {
				ex_earnings.collapseGroup(i);
				// Recomputed after every expand or collapse, because the list's explicit height
				// only covers the rows that were visible when it was measured.
				setListViewHeight(ex_earnings);
			} else {
				ex_earnings.expandGroup(i);
				setListViewHeight(ex_earnings);
			}
		}
		ex_earnings.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				if (expandableListView.getExpandableListAdapter().getChildrenCount(groupPosition) < 10) return true;
				// This runs before the list toggles the group (returning false lets the default
				// toggle follow), so this overload measures the state the group is about to enter.
				setListViewHeight(expandableListView, groupPosition);
				return false;
			}
		});
		ex_earnings.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				// Position 0 is "Bookings" and 1 is "Invoices", matching the header order added in
				// prepareListData.
				switch (groupPosition) {
					case 0:
						// The local database is checked first; the detail screen is opened
						// directly only when the booking is already stored.
						Booking booking = Booking.getByID(payStatementsBookings.get(childPosition).getBooking_id());
						if (booking != null) {
							Intent intent = new Intent(PayStatementsEarnings.this, BookingDetailesActivityNew.class);
							intent.putExtra("bookingID", payStatementsBookings.get(childPosition).getBooking_id());
							startActivity(intent);

						} else if (MainApplication.isConnected) {
							// The network request runs off the main thread. The progress helpers
							// post their view changes back to the UI thread themselves.
							new Thread(new Runnable() {
								@Override
								public void run() {
									showRingProgress();
									GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, payStatementsBookings.get(childPosition).getBooking_id());
									if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
										GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
										// Bookings from the response are saved before the detail
										// screen opens, so that screen can load the booking by ID
										// from local storage.
										if (resultAllBookingObject.getBookings() != null) {
											ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
											if (bookings != null && bookings.size() > 0) {
												Booking.saveBookings(bookings);
											}
											Intent intent = new Intent(PayStatementsEarnings.this, BookingDetailesActivityNew.class);
											intent.putExtra("bookingID", payStatementsBookings.get(childPosition).getBooking_id());
											// Adds the new-task flag to the start request made
											// from this worker thread.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											PayStatementsEarnings.this.startActivity(intent);
										}
									}
									dismissRingProgress();
								}
							}).start();
						} else {
							MsgWrapper.MsgInternetIsOfflineBookings();

						}
						break;
					case 1:
						Invoice invoice = Invoice.getInvoiceByID(payStatementsInvoices.get(childPosition).getInvoice_id());
						if (invoice != null){
							try {

								// A merged_invoice_id of 0 opens the invoice details. Any other
								// value shows a snackbar saying the invoice is part of a merged
								// invoice.
								if (invoice.getMerged_invoice_id() == 0) {
									Intent intent = new Intent(PayStatementsEarnings.this, InvoicesDetailesActivity.class);
									intent.putExtra("invoiceID", payStatementsInvoices.get(childPosition).getInvoice_id());
									startActivity(intent);
								} else {
									MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
								}
							} catch (Exception e) {

								e.printStackTrace();
							};
						}else if (MainApplication.isConnected) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										showRingProgress();
										// There is no invoice-by-ID request here: the booking is
										// fetched by the invoice's booking ID, and its saved data
										// supplies the invoice.
										GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, payStatementsInvoices.get(childPosition).getBooking_id());


										if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
											GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
											if (resultAllBookingObject.getBookings() != null) {
												ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
												if (bookings != null && bookings.size() > 0) {
													Booking.saveBookings(bookings);
													// Only the first returned booking's invoice is
													// checked for a merge, using the same 0 rule as the
													// local branch.
													if (bookings.get(0).getInvoices().getMerged_invoice_id() == 0) {
														Intent intent = new Intent(PayStatementsEarnings.this, InvoicesDetailesActivity.class);
														intent.putExtra("invoiceID", payStatementsInvoices.get(childPosition).getInvoice_id());
														startActivity(intent);
													} else {
														MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
													}
												}
											}
										}
										// Also called in the catch below, so the progress view is
										// hidden even when the request or parsing throws.
										dismissRingProgress();
									} catch (Exception e) {
										dismissRingProgress();

										e.printStackTrace();
									}
								}
							}).start();
						} else {
							MsgWrapper.MsgInternetIsOfflineBookings();
						}

						break;
				}
				// Returns false for every child tap, including taps in any group other than 0 and
				// 1.
				return false;
			}
		});
	}

	/**
	 * Shows the progress overlay from any thread by posting to MainApplication.sLastActivity's UI
	 * thread. Does nothing when that reference is null.
	 */
	private void showRingProgress() {
		if (MainApplication.sLastActivity != null) {
			MainApplication.sLastActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						pb_ex_earnings.setVisibility(View.VISIBLE);
					} catch (Exception e) {

						e.printStackTrace();
					};
				}
			});
		}
	}

	private void dismissRingProgress() {
		if (MainApplication.sLastActivity != null) {
			MainApplication.sLastActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						pb_ex_earnings.setVisibility(View.GONE);
					} catch (Exception e) {

						e.printStackTrace();
					};
				}
			});
		}
	}
	/**
	 * Builds one row string per record, in the same order as the record lists, so row index equals
	 * list index.
	 */
	private void prepareListData() {
		listDataHeader.add("Bookings");
		listDataHeader.add("Invoices");
		List<String> bookings = new ArrayList<String>();
		List<String> invoices = new ArrayList<String>();




		for (int i = 0; i < payStatementsBookings.size();i++){
			// Booking rows read "number (Status)", with the status passed through
			// Utils.capitalizeEachWord.
			bookings.add(payStatementsBookings.get(i).getBooking_num() + " (" + Utils.capitalizeEachWord(payStatementsBookings.get(i).getBooking_status()) + ")");
		}
		for (int i = 0; i < payStatementsInvoices.size();i++){
			// Invoice rows add the currency prefix and the paid amount, formatted with
			// Utils.precision, straight after the closing parenthesis. The status is concatenated
			// with "" before capitalizing.
			invoices.add(payStatementsInvoices.get(i).getInvoice_num() + " (" + Utils.capitalizeEachWord(payStatementsInvoices.get(i).getInvoice_status()+ "") + ")" + Utils.setCurrency() + Utils.precision.format(payStatementsInvoices.get(i).getInvoice_paid_amount()));
		}
		listDataChild.put(listDataHeader.get(0), bookings); // Header, Child data
		listDataChild.put(listDataHeader.get(1), invoices);
	}

	/**
	 * Sums measured heights of every group header and, for expanded groups, every child.
	 * measure(0, 0) passes a zero UNSPECIFIED spec, so each view reports its natural size without
	 * a width limit.
	 */
	private void setListViewHeight(ExpandableListView listView) {
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			View groupItem = listAdapter.getGroupView(i, true, null, listView);
			groupItem.measure(0, 0);
			totalHeight += groupItem.getMeasuredHeight();
			if (listView.isGroupExpanded(i)) {
				for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
					View listItem = listAdapter.getChildView(i, j, false, null, listView);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of groups plus a fixed 48 pixels. For example, with
		// two groups, 300 px of rows and a 2 px divider, the height is 300 + 2 + 48 = 350.
		int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		height+= 48;
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Measures at the list's current width (EXACTLY) and predicts the state after group is
	 * toggled. It counts the children of expanded groups other than group, and of group itself
	 * only when it is now collapsed and so about to expand.
	 */
	private void setListViewHeight(ExpandableListView listView, int group) {
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			View groupItem = listAdapter.getGroupView(i, false, null, listView);
			groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += groupItem.getMeasuredHeight();
			// For example, if group 1 is collapsed and tapped, its children are counted. If it is
			// expanded and tapped, they are left out because it is about to collapse.
			if ((listView.isGroupExpanded(i) && i != group) || (!listView.isGroupExpanded(i) && i == group)) {
				for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
					View listItem = listAdapter.getChildView(i, j, false, null, listView);
					listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		height+= 48;
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Sizes the list for headers only, as if every group were collapsed, using the same divider
	 * and 48 px padding as the other overloads.
	 */
	private void setListViewHeightCollapse(ExpandableListView listView) {
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			View groupItem = listAdapter.getGroupView(i, false, null, listView);
			groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += groupItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		height+= 48;
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
