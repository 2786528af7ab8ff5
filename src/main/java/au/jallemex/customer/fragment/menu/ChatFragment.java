/*
 * Shows the customer's bookings that have chat conversations as a paged list inside the menu
 * screen, with a button that opens a screen for starting a new chat. Setting up the view resets
 * paging and starts a background fetch whose results are posted back to the UI thread and appended
 * page by page. Scrolling near the end asks for the next page, and chats changed in the new-chat
 * screen are merged back into the list on return. Loading placeholders, an empty-state panel and
 * an error panel with a retry button are switched on and off according to each fetch outcome.
 */
package au.jallemex.customer.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.activity.StartNewChatActivity;
import au.jallemex.customer.adapter.BookingChatsListAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ChatFragment extends Fragment {
	ImageView img_error_icon;
	TextView tv_error_msg;
	TextView tv_error_description;
	Button btn_try_again;
	LinearLayout ll_error;
	private RelativeLayout rl_customer_chat_fragment ;
	/**
	 * Every row the adapter shows, accumulated across all fetched pages; the adapter is always
	 * built over this list.
	 */
	private ArrayList<Serializable> mDataset = new ArrayList<Serializable>();
	/**
	 * Holds only the most recently fetched page, so its size tells whether another page is likely
	 * to exist.
	 */
	private ArrayList<Serializable> mDatasetTemp = new ArrayList<>();

	
	RecyclerView rvListOfBookingsChats;
	private BookingChatsListAdapter bookingChatsListAdapter;
	private ProgressBar pbLoad ;
	private RelativeLayout customer_fragment_chat_rlNoChat;
	TextView tvNoChat, tvNoChatMessage;
	MenuItemsActivity menuItemsActivity = null;
	RelativeLayout progressbar;

	private ShimmerFrameLayout  mShimmerViewContainer;
	private  LinearLayout ll_loading_placeholders;

	IEndlessLastRecyclerView endlessLastRecyclerView;
	/**
	 * The page to request next. It starts at 1, is bumped by load-more and is stepped back when a
	 * request cannot be sent.
	 */
	private int pageNum = 1 ;
	/**
	 * Incremented on every full reload so that responses from earlier loads can recognise
	 * themselves as stale and be dropped.
	 */
	private int requestGeneration = 0;
	/**
	 * Read from the fragment arguments. When false, the empty state tells the user that a booking
	 * is needed before chatting.
	 */
	private boolean hasBooking ;
	View viewLayout ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@SuppressLint("ResourceType")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		// Looks up the error-panel views and other widgets once here, because the fetch callbacks
		// and showErrorView use them later.
		viewLayout = inflater.inflate(R.layout.customer_fragment_chat, null);
		rl_customer_chat_fragment = (RelativeLayout) viewLayout.findViewById(R.id.rl_customer_chat_fragment);
		ll_error = (LinearLayout)viewLayout.findViewById(R.id.ll_error);
		img_error_icon = (ImageView)viewLayout.findViewById(R.id.img_error_icon);
		tv_error_msg = (TextView) viewLayout.findViewById(R.id.tv_error_msg);
		tv_error_description = (TextView) viewLayout.findViewById(R.id.tv_error_description);
		btn_try_again = (Button) viewLayout.findViewById(R.id.btn_try_again);
		mShimmerViewContainer  = viewLayout.findViewById(R.id.shimmer_view_container);
		ll_loading_placeholders  = viewLayout.findViewById(R.id.ll_loading_placeholders);
		tvNoChat = viewLayout.findViewById(R.id.customer_fragment_chat_tvNoChats);
		tvNoChatMessage = viewLayout.findViewById(R.id.tv_no_chat_message);
		
		if(getArguments() != null) {
			// Defaults to false when the argument is absent.
			hasBooking = getArguments().getBoolean("hasBooking", false);
		}

		return viewLayout;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every time the view is created it runs the full setup and loads the first page.
		setViewWithData();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	private void setViewWithData() {
		try {
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
			// Only set when onAttach ran. It adjusts the shared toolbar: hides search, sets the
			// chat title and shows the add-chat button.
			if(menuItemsActivity != null) {
				CustomerUtils.setHardwareAcceleratedON(menuItemsActivity.getWindow());
				menuItemsActivity.findViewById(R.id.rl_search).setVisibility(View.GONE);//hide search button
				((TextView) menuItemsActivity.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.my_booking_drawer_chat));//Set title text to chat
				menuItemsActivity.findViewById(R.id.rl_add_chat).setVisibility(View.VISIBLE);
				menuItemsActivity.hideMenuFlag = true;
				// The options menu is invalidated after the flag is set, so it is rebuilt with the
				// flag in place.
				menuItemsActivity.invalidateOptionsMenu();
			}

			rvListOfBookingsChats = (RecyclerView)viewLayout.findViewById(R.id.rv_list_of_bookings_chats);
			// use a linear layout manager
			@SuppressLint("WrongConstant") LinearLayoutManager mLayoutManager =
					new LinearLayoutManager(getActivity() , LinearLayoutManager.VERTICAL, false);
			rvListOfBookingsChats.setLayoutManager(mLayoutManager);
			// The adapter wraps mDataset directly, so rows added to or removed from that list are
			// what it shows.
			bookingChatsListAdapter = new BookingChatsListAdapter(mDataset,this);
			rvListOfBookingsChats.setAdapter(bookingChatsListAdapter);
			pbLoad = (ProgressBar)viewLayout.findViewById(R.id.activity_discussion_booking_pbLoad);
			progressbar=viewLayout.findViewById(R.id.progressbar);
			//Set bookings listener
			if (endlessLastRecyclerView != null) {
				// setViewWithData also runs on refresh. Removing the previous listener keeps one
				// RecyclerView from collecting several listeners, each firing its own load-more.
				rvListOfBookingsChats.removeOnScrollListener(endlessLastRecyclerView);
			}
			endlessLastRecyclerView  = new IEndlessLastRecyclerView(mLayoutManager) {
				@Override
				public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
					// Loads another page only when the last page had at least 15 rows and no load
					// is in progress. A final page of, say, 7 rows stops further requests.
					if(mDatasetTemp.size() >=15 && !loading) {
						pageNum++;
						getAllCustomerBookingsWithConversation();
					}
				}
			};
			rvListOfBookingsChats.addOnScrollListener(endlessLastRecyclerView );
			//		Set onClick listener to add button
			if(getActivity() != null) {
				final ViewGroup rl_add_chat = (ViewGroup) getActivity().findViewById(R.id.rl_add_chat);
				if(rl_add_chat != null) {
					rl_add_chat.setOnClickListener(new View.OnClickListener() {
						@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
						@Override
						public void onClick(View view) {
							try {
								// Disabled on tap so repeated taps cannot launch the activity
								// twice; it is re-enabled straight away when offline.
								rl_add_chat.setEnabled(false);
								if (MainApplication.isConnected) {
									Intent intent = new Intent(getActivity(), StartNewChatActivity.class);
									// The result comes back to onActivityResult, which does not
									// check the request or result code.
									startActivityForResult(intent, 1);
								}else{
									rl_add_chat.setEnabled(true);
									MsgWrapper.MsgNoInternetConnection();

								}
								CustomerUtils.enableClick(rl_add_chat);
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					});
				}
			}


			customer_fragment_chat_rlNoChat =  viewLayout.findViewById(R.id.customer_fragment_chat_rlNoChat);
			// Order matters: the generation is bumped before the lists are cleared, so a response
			// still in flight from an earlier load is ignored instead of being appended to the
			// emptied list.
			pageNum = 1;
			requestGeneration++;
			mDatasetTemp.clear();
			mDataset.clear();
			getAllCustomerBookingsWithConversation();
		}catch (Exception exception) {
			exception.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}
	



	/**
	 * Merges chats changed in the started activity into the list. Each updated discussion first
	 * removes its booking's existing row; if it still has messages, a new row is built from it and
	 * put at the top.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			boolean isChanged = false;
			if(data != null)
			{
				Bundle extras = data.getExtras();
				List<BookingDiscussionResultObject> mData = null;
				if(extras != null)
				{
					mData = (List<BookingDiscussionResultObject>) extras.getSerializable("ReturnUpdatedList");

				}

				if(mData != null)
				{
					for(int i=0;i<mData.size();i++)
					{
						BookingDiscussionResultObject parDiscussion  = mData.get(i);
						// Entries not flagged as updated are skipped and leave the list untouched.
						if(parDiscussion.isUpdatedForChatList())
						{
							isChanged =true;
							// A size of zero means the booking has no messages left, so its row is
							// only removed and not re-added.
							if(parDiscussion.getSizeForChatList() == 0)
							{
								rvListOfBookingsChats.setVisibility(View.VISIBLE);
								customer_fragment_chat_rlNoChat.setVisibility(View.GONE);

								// Only the first row whose booking id matches is removed; the loop
								// stops there.
								for(int k=0;k<mDataset.size();k++)
								{
									// The cast assumes every element of mDataset is a booking row
									// from the server response.
									CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject parCustomerBookingsWithLastConversationResultObject  = (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject)mDataset.get(k);
									if(parCustomerBookingsWithLastConversationResultObject.getBooking_id() == parDiscussion.getBokIDForChatList())
									{
										mDataset.remove(k);
										break;
									}
								}
							} else {
								rvListOfBookingsChats.setVisibility(View.VISIBLE);
								customer_fragment_chat_rlNoChat.setVisibility(View.GONE);
								for(int k=0;k<mDataset.size();k++)
								{
									CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject parCustomerBookingsWithLastConversationResultObject  = (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject)mDataset.get(k);
									if(parCustomerBookingsWithLastConversationResultObject.getBooking_id() == parDiscussion.getBokIDForChatList())
									{
										mDataset.remove(k);
										break;
									}
								}

								CustomerBookingsWithLastConversationResponse parCustomerBookingsWithLastConversationResponse = new CustomerBookingsWithLastConversationResponse();
								CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject parCustomerBookingsWithLastConversationResultObject = parCustomerBookingsWithLastConversationResponse.new CustomerBookingsWithLastConversationResultObject();


								// Last-message text: "1" shows the audio label. "0" with images or
								// a large path and a blank decoded message shows the image label.
								// Anything else shows the decoded message.
								if(parDiscussion.getIsAudio().equals("1")) {
									if(getActivity() != null) {
										parCustomerBookingsWithLastConversationResultObject.setLast_msg(getActivity().getResources().getString(R.string.audio_sent));
									}
								}
								else if(parDiscussion.getIsAudio().equals("0")
										&& ((parDiscussion.getImages() != null && parDiscussion.getImages().size()!=0) || (parDiscussion.getLarge_path()!=null && !parDiscussion.getLarge_path().isEmpty()))
										&& CustomerUtils.decodeRequestObjects(parDiscussion.getUser_message()).trim().isEmpty() ){
									parCustomerBookingsWithLastConversationResultObject.setLast_msg(MainApplication.sLastActivity.getString(R.string.image_sent));
								}else{
									parCustomerBookingsWithLastConversationResultObject.setLast_msg(CustomerUtils.decodeRequestObjects(parDiscussion.getUser_message()));
								}

								parCustomerBookingsWithLastConversationResultObject.setLast_msg_time(parDiscussion.getCreated());
								// If the sender's user id equals the customer id stored in
								// preferences, the sender is shown as "you"; otherwise the
								// discussion's username is used.
								if(parDiscussion.getUser_id() == getActivity().getSharedPreferences("CUSTOMER_SETTING", 0).getInt("customer_id", 0))
									parCustomerBookingsWithLastConversationResultObject.setLast_msg_sender_name(getActivity().getResources().getString(R.string.you));
								else
									parCustomerBookingsWithLastConversationResultObject.setLast_msg_sender_name(parDiscussion.getUsername());
								parCustomerBookingsWithLastConversationResultObject.setLast_msg_user_id(parDiscussion.getUser_id());
								parCustomerBookingsWithLastConversationResultObject.setBooking_id(parDiscussion.getBokIDForChatList());
								parCustomerBookingsWithLastConversationResultObject.setBooking_num(parDiscussion.getBokNumForChatList());
								parCustomerBookingsWithLastConversationResultObject.setBooking_address(parDiscussion.getBokAddressForChatList());
								parCustomerBookingsWithLastConversationResultObject.setLast_msg_id(parDiscussion.getDiscussion_id());
								parCustomerBookingsWithLastConversationResultObject.setLast_msg_user_role(parDiscussion.getUser_role_id());

								// Index 0 puts the most recently changed chat at the top of the
								// list.
								mDataset.add(0,parCustomerBookingsWithLastConversationResultObject);

							}
						}

					}

					if(isChanged)
					{
						// A new adapter is set rather than notifying the old one, so the
						// RecyclerView redraws from mDataset.
						bookingChatsListAdapter = new BookingChatsListAdapter(mDataset, this);
						rvListOfBookingsChats.setAdapter(bookingChatsListAdapter);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}catch (Exception exception){
			exception.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MenuItemsActivity, because the cast fails for any other context.
		menuItemsActivity = (MenuItemsActivity)context;
	}
	public void refresh() {
		// Runs the whole setup again, which resets to page 1 and discards any rows already loaded.
		setViewWithData();
	}
	
	public void getAllCustomerBookingsWithConversation() {
		// Captured at call time so the callbacks can tell whether a newer reload has started and
		// which page this request was for.
		final int generation = requestGeneration;
		final int requestPage = pageNum;
		new Thread(new Runnable() {
			@Override
			public void run() {
				  try {
					  // When offline no request is sent, and control goes to the branch that rolls
					  // paging back.
					  if (MainApplication.isConnected) {
						  if (null != MainApplication.sLastActivity) {
							  MainApplication.sLastActivity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  try {
										  if (pageNum == 1) {
											  // A first-page load shows the shimmer placeholders;
											  // later pages show only the small progress bar at
											  // the bottom.
											  mShimmerViewContainer.startShimmerAnimation();
											  ll_loading_placeholders.setVisibility(View.VISIBLE);
										  } else
											  pbLoad.setVisibility(View.VISIBLE);
									  }catch (Exception exception){
										  exception.printStackTrace();
										  FirebaseCrashlytics.getInstance().recordException(exception);
									  }

								  }
							  });
						  }
						  SharedPreferences pref = MainApplication.sContext.getSharedPreferences("CUSTOMER_SETTING",
								  0);
						  // Missing preferences produce an empty token and customer id 0, which
						  // are sent as they are.
						  final String AccessToken = pref.getString("access_code", "");
						  final int customerID = pref.getInt("customer_id", 0);
						  FormBody.Builder formBuilder = new FormBody.Builder();
						  formBuilder.add("access_token", AccessToken);
						  formBuilder.add("customer_id", String.valueOf(customerID));
						  formBuilder.add("page_number", String.valueOf(requestPage));
						  formBuilder.add("have_conversations", String.valueOf(1));
						  // A blocking network call, which is why the whole method runs on its own
						  // thread.
						  final CustomerBookingsWithLastConversationResponse response =
								  RequestWrapper
										  .getCustomerBookingsWithLastConversationResponse(formBuilder);
						  if (null != MainApplication.sLastActivity) {
							  MainApplication.sLastActivity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {

									  // A stale response is dropped. Only the bottom spinner is
									  // hidden, since a later reload has taken over the
									  // placeholders.
									  if (generation != requestGeneration) {
										  if (requestPage != 1)
											  pbLoad.setVisibility(View.GONE);
										  return;
									  }
									  // A null response or one not marked authorised goes to the
									  // server-error panel.
									  if (response != null && response.getAuthrezed()) {
										  try {
											  // Cleared on every successful response, including
											  // one with a null result, so load-more sees only
											  // this page's size.
											  mDatasetTemp.clear();
											  ArrayList<CustomerBookingsWithLastConversationResponse
													  .CustomerBookingsWithLastConversationResultObject> results =
													  response.getResult();
											  if (results != null) {
												  try {
													  if(pageNum != 1)
													  	pbLoad.setVisibility(View.GONE);
													  else{
														  mShimmerViewContainer.useDefaults();
														  ll_loading_placeholders.setVisibility(View.GONE);
													  }
													  mDatasetTemp.addAll(results);
													  mDataset.addAll(results);
													  bookingChatsListAdapter = new BookingChatsListAdapter(mDataset, ChatFragment.this);
													  rvListOfBookingsChats.setAdapter(bookingChatsListAdapter);
													  if (pageNum != 1) {
														  // Scrolls to the first row of the new page. With 15
														  // rows already present and 15 appended, mDataset has
														  // 30 and the position is 30 − 15 = 15.
														  rvListOfBookingsChats.getLayoutManager().
																  scrollToPosition(mDataset.size() - mDatasetTemp.size());
													  } else if (mDataset != null && mDataset.isEmpty()) {
														  rvListOfBookingsChats.setVisibility(View.GONE);
														  customer_fragment_chat_rlNoChat.setVisibility(View.VISIBLE);
														  if (!hasBooking) {
															  tvNoChat.setText(R.string.no_active_chats);
															  tvNoChatMessage.setText(R.string.need_to_have_booking_in_order_to_start_a_chat);
														  }
													  } else {
														  rvListOfBookingsChats.setVisibility(View.VISIBLE);
														  customer_fragment_chat_rlNoChat.setVisibility(View.GONE);
													  }
												  }catch (Exception exception){
													  exception.printStackTrace();
													  FirebaseCrashlytics.getInstance().recordException(exception);
												  }

											  } else {
												  // A null result list is handled like an empty page:
												  // loaders are hidden, and the empty state appears
												  // only on page 1 when nothing is loaded.
												  try {
													  if (pageNum != 1) {
														  pbLoad.setVisibility(View.GONE);

													  }
													  else{
														  mShimmerViewContainer.useDefaults();
														  ll_loading_placeholders.setVisibility(View.GONE);
														  if(mDataset != null && mDataset.isEmpty()){
															  rvListOfBookingsChats.setVisibility(View.GONE);
															  customer_fragment_chat_rlNoChat.setVisibility(View.VISIBLE);
															  if(!hasBooking){
																  tvNoChat.setText(R.string.no_active_chats);
																  tvNoChatMessage.setText(R.string.need_to_have_booking_in_order_to_start_a_chat);
															  }


														  }else{
															  rvListOfBookingsChats.setVisibility(View.VISIBLE);
															  customer_fragment_chat_rlNoChat.setVisibility(View.GONE);

														  }
													  }
												  }catch (Exception exception){
													  exception.printStackTrace();
													  FirebaseCrashlytics.getInstance().recordException(exception);
												  }

											  }


										  } catch (Exception e) {
											  e.printStackTrace();
											  FirebaseCrashlytics.getInstance().recordException(e);
										  }

									  } else {

										  try
										  {
											  // Every loading indicator is hidden, whatever page
											  // was requested, before the error panel replaces the
											  // content.
											  mShimmerViewContainer.useDefaults();
											  ll_loading_placeholders.setVisibility(View.GONE);
											  pbLoad.setVisibility(View.GONE);
										  } catch (Exception e) {
											  e.printStackTrace();
											  FirebaseCrashlytics.getInstance().recordException(e);
										  }
										  showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp,null),
												  MainApplication.getContext().getString(R.string.Server_error),
												  MainApplication.getContext().getString(R.string.try_again_later));

									  }

								  }
							  });

						  }
					  } else {

						  // When offline with rows already shown, the list is kept and no error
						  // panel appears; only paging is rolled back.
						  if(mDataset.size() <= 0) {
							  if( null != MainApplication.sLastActivity ){
								  MainApplication.sLastActivity.runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  try {
											  if (pageNum != 1)
												  pbLoad.setVisibility(View.GONE);
											  else{
												  mShimmerViewContainer.useDefaults();
												  ll_loading_placeholders.setVisibility(View.GONE);
											  }
										  }catch (Exception exception)  {
											  exception.printStackTrace();
											  FirebaseCrashlytics.getInstance().recordException(exception);
										  }

									  }
								  });
							  }
							  	  
							  // Called from the background thread; showErrorView posts its own
							  // work to the UI thread.
							  showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
										  ChatFragment.this.getActivity().getString(R.string.No_Connection),
										  ChatFragment.this.getActivity().getString(R.string.check_internet_connection_and_click_try_again));
						  }
						  // Runs on the main thread so that pageNum and the loading flag are
						  // changed on the same thread as the scroll callbacks.
						  new Handler(Looper.getMainLooper()).post(new Runnable() {
							  @Override
							  public void run() {
								  if (generation != requestGeneration)
									  return;
								  // Undoes the increment made by load-more. For example, a failed
								  // request for page 3 returns pageNum to 2, so the next scroll
								  // asks for page 3 again.
								  if(pageNum > 1)
									  pageNum--;
								  // Clears the loading flag so that load-more can fire again on
								  // the next scroll.
								  endlessLastRecyclerView.loading = false;
							  }
						  });
					  }
				  }catch (Exception e) {
					  FirebaseCrashlytics.getInstance().recordException(e);
					  e.printStackTrace();
				  }
			}
		}).start();
	}
	/**
	 * Swaps the content for the error panel with the given icon, title and description. It does
	 * nothing when the fragment has no activity.
	 */
	private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    try {
						ChatFragment.this.rl_customer_chat_fragment.setVisibility(View.GONE);
						ChatFragment.this.ll_error.setVisibility(View.VISIBLE);
						ChatFragment.this.img_error_icon.setImageDrawable(icon);
						ChatFragment.this.tv_error_msg.setText(error_title);
						ChatFragment.this.tv_error_description.setText(error_description);
						ChatFragment.this.btn_try_again.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Taps while still offline do nothing and leave the error panel
								// showing.
								if(MainApplication.isConnected){
									ChatFragment.this.ll_error.setVisibility(View.GONE);
									ChatFragment.this.rl_customer_chat_fragment.setVisibility(View.VISIBLE);
									// Retries with the current pageNum and generation, without
									// resetting paging or clearing rows, so the result is appended
									// to what is already loaded.
									ChatFragment.this.getAllCustomerBookingsWithConversation();
								}
							}
						});
					}catch (Exception e){
				    	e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			});

		}
	}
}
