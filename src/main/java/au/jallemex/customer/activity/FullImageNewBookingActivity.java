/*
 * Shows one booking photo full screen with an "n/total" counter, a type and service label, and a
 * comment that appears when tapped. Tapping the image slides the toolbar up out of view or back
 * down. Unless the photo came with is_upload set, a popup menu offers two actions. Delete finishes
 * with is_deleted true. Add or edit details opens a dialog whose photo type, service and notes are
 * returned to the caller as the activity result. getImageTag loads the stored image tags on a
 * worker thread and posts their names to the photo type spinner on the UI thread.
 */
package au.jallemex.customer.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.view.LabelledSpinner;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FullImageNewBookingActivity extends CustomerBaseActivity
{
	/**
	 * Filled from the launching intent's extras; without extras the strings stay null and both
	 * counters stay 0.
	 */
	String img_URI, img_path, img_comment, img_type_name, img_service_name;
	int img_num, total_img;
	private TextView tvCancel, tvSave;
	private Dialog dialog;
	private List<NewBookingServices> list;
	private ArrayList<NewBookingServices> services;
	private List<ImageTag> tags;
	private LabelledSpinner spPhotoType, spService;
	private AppCompatEditText tietNotes;

	private NewBookingServices[] serviceValues;
	private ArrayList<String> photoTypes, serviceTypes;
	/**
	 * Dialog selections sent back on save. Opening the dialog presets the type pair, while the
	 * service pair changes only when a service is chosen in its spinner, so it can be returned
	 * empty.
	 */
	private String selectedTypeID = "", selectedServiceID = "", selectedTypeName = "",  selectedServiceName = "";
	private String comment = "";
	private ImageTag[] tagValues;
	Toolbar myToolbar;

	/**
	 * Check if image is from online or local gallery
	 */
	boolean is_upload;
	boolean isLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		img_num=0;
		setContentView(R.layout.activity_full_image_new_booking);

		TextView taBack = findViewById(R.id.activity_full_image_taBack);
		TextView tvImageNumber = findViewById(R.id.activity_full_image_tvImageNumber);
		TextView taMenu = findViewById(R.id.activity_full_image_taMenu);
		TextView tvImageType = findViewById(R.id.activity_full_image_tvImageType);
		final TextView tvImageComment = findViewById(R.id.activity_full_image_tvImageComment);
		final TouchImageView ivImage = findViewById(R.id.activity_full_image_ivImage);
		myToolbar = findViewById(R.id.activity_full_image_toolBar);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			img_num = extras.getInt("img_num", 0);
			total_img = extras.getInt("total_img", 0);
			img_URI = extras.getString("img_URI");
			img_path = extras.getString("img_path");
			img_comment = extras.getString("img_comment");
			img_type_name = extras.getString("img_type_name");
			img_service_name = extras.getString("img_service_name");
			is_upload = extras.getBoolean("is_upload");
		}
		isLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this);

		// img_num is zero-based; for example img_num 2 with total_img 5 shows "3/5".
		tvImageNumber.setText((img_num + 1) + "/" + total_img);

		// An img_path with a scheme (a picked photo's content link) is loaded as given. For a file
		// path (the camera's photo) a "file" URI is loaded as a URI and anything else from img_path
		// as a File. img_URI is read without a null check in that branch, so callers with a file
		// path must supply it.
		if(img_path.contains("://")){

			Picasso.get().load(img_path).into(ivImage);
		}
		else {
			if (img_URI.startsWith("file")) {
				Picasso.get().load(Uri.parse(img_URI)).into(ivImage);
			} else {
				File file = new File(img_path);
				Picasso.get().load(file).into(ivImage);
			}
		}

		String image = "";
		if (img_type_name != null && img_type_name.length()>0)
		{
			image = img_type_name;
		}

		// With both names the label reads "type - service", with only a service it reads the
		// service, and with only a type it reads the type. The comment view is made visible only
		// when a service name exists.
		if (img_service_name != null && img_service_name.length() > 0)
		{
			if (image.length() > 0)
				tvImageType.setText(image + " - " + img_service_name);
			else
				tvImageType.setText(img_service_name);
			tvImageComment.setVisibility(TextView.VISIBLE);
		}
		else if (image.length() > 0)
		{
			tvImageType.setText(image);
		}

		// The comment text is filled only on tap, preceded by a newline; an empty or null comment
		// sets the text to empty.
		tvImageComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (img_comment != null && img_comment.length()>0)
					tvImageComment.setText("\n" + img_comment);
				else
					tvImageComment.setText("");
			}
		});
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setImageTap();
			}
		});

		taBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

		// The menu is shown only when is_upload is false; otherwise it is hidden and no listener
		// is attached.
		if (!is_upload)
		{
			taMenu.setVisibility(TextView.VISIBLE);
			taMenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					try
					{
						PopupMenu popupMenu = new PopupMenu(FullImageNewBookingActivity.this, view);
						popupMenu.inflate(R.menu.menu_actionbar_full_image);
						MenuItem menuItem=popupMenu.getMenu().findItem(R.id.manu_actionbar_full_image_btnAddDetails);
						// The menu item reads "edit details" when the image already has a type
						// name, and "add details" when it does not.
						if(img_type_name!=null && img_type_name.length()>0){
							menuItem.setTitle(MainApplication.sLastActivity.getString(R.string.edit_details));
						}
						else{
							menuItem.setTitle(MainApplication.sLastActivity.getString(R.string.add_details));
						}

						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								if(menuItem.getItemId()==R.id.manu_actionbar_full_image_btnDelete)
								{
									// The result carries img_path, so the caller can tell which
									// image to remove. When this activity is hosted inside a
									// parent, the result is set on the parent.
									Intent intent = new Intent();
									intent.putExtra("is_deleted", true);
									intent.putExtra("img_path", img_path);
									if (getParent() == null) {
										setResult(Activity.RESULT_OK, intent);
									} else {
										getParent().setResult(Activity.RESULT_OK, intent);
									}
									finish();
								}
								else if(menuItem.getItemId()==R.id.manu_actionbar_full_image_btnAddDetails){
									dialog = new Dialog(FullImageNewBookingActivity.this);
									dialog.setContentView(R.layout.dialog_full_image_details);

									spPhotoType = dialog.findViewById(R.id.dialog_full_image_dialog_spPhotoType);
									spPhotoType.setVisibility(View.GONE);

									// Only one photo type is offered, with its ID fixed at "1",
									// and its spinner is hidden. Every save therefore returns
									// tag_id "1" with that type's name.
									photoTypes = new ArrayList<>();
									photoTypes.add(getResources().getString(R.string.before_starting_the_job));
									selectedTypeID = "1";
									selectedTypeName = getResources().getString(R.string.before_starting_the_job);
									spPhotoType.setItemsArray(photoTypes);
									if (img_type_name != null && img_type_name.length()>0)
									{
										int _index = photoTypes.indexOf(img_type_name);
										spPhotoType.setSelection(_index);
									}

									spPhotoType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener()
									{
										@Override
										public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id)
										{
											selectedTypeID = "1";
											selectedTypeName = String.valueOf(photoTypes.get(position));
										}

										@Override
										public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

										}
									});

									spService = (LabelledSpinner)dialog.findViewById(R.id.dialog_full_image_dialog_spService);
									services = CustomerUtils.newBookingServicesList;

									// removeDuplication receives a new list built from the shared
									// CustomerUtils.newBookingServicesList, not that list itself.
									list = new ArrayList<>(services);
									CustomerUtils.removeDuplication(list);

									serviceValues = list != null ? list.toArray(new NewBookingServices[list.size()]) : new NewBookingServices[0];
									serviceTypes = new ArrayList<>();
									// serviceTypes is built in the same order as serviceValues, so
									// a spinner position indexes both lists; the service listener
									// relies on this.
									for (NewBookingServices service : serviceValues)
									{
										serviceTypes.add(String.valueOf(service.getServiceName()));
									}
									spService.setItemsArray(serviceTypes);
									if (img_service_name != null && img_service_name.length() > 0)
										spService.setSelection(serviceTypes.indexOf(img_service_name));

									spService.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener()
									{
										@Override
										public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id)
										{
											// The service ID is read from the element at the same
											// position in serviceValues, using the alignment built
											// above.
											selectedServiceID = String.valueOf(serviceValues[position].getServiceID());
											selectedServiceName = String.valueOf(serviceTypes.get(position));
										}

										@Override
										public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

										}
									});

									tietNotes = (AppCompatEditText)dialog.findViewById(R.id.dialog_full_image_dialog_tietNotes);
									// Existing notes are prefilled, so saving without editing
									// returns the previous comment.
									if (img_comment != null && img_comment.length()>0)
										tietNotes.setText(img_comment);

									tvCancel = (TextView)dialog.findViewById(R.id.dialog_full_image_details_tvCancel);
									tvCancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});

									tvSave = (TextView)dialog.findViewById(R.id.dialog_full_image_details_tvSave);
									tvSave.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// The notes are read only when Save is tapped, so
											// typing followed by Cancel returns nothing.
											comment = tietNotes.getText().toString();

											// The image URI and path are returned with the
											// selections so the caller can match this result to
											// its image; is_deleted false separates it from a
											// delete result.
											Intent returnIntent = new Intent();
											returnIntent.putExtra("is_deleted", false);
											returnIntent.putExtra("service_id", selectedServiceID);
											returnIntent.putExtra("tag_id", selectedTypeID);
											returnIntent.putExtra("comment", comment);
											returnIntent.putExtra("image_uri", img_URI);
											returnIntent.putExtra("image_path", img_path);
											returnIntent.putExtra("img_type_name", selectedTypeName);
											returnIntent.putExtra("img_service_name", selectedServiceName);

											if (getParent() == null) {
												setResult(Activity.RESULT_OK, returnIntent);
											} else
												getParent().setResult(Activity.RESULT_OK, returnIntent);
											finish();
										}
									});

									dialog.show();
								}

								return true;
							}
						});
						popupMenu.show();
					}
					catch (Exception e)
					{
						// Any exception while building or showing the menu is printed and recorded
						// in Crashlytics, and no menu appears.
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			taMenu.setVisibility(View.GONE);
		}

	}

	/**
	 * Reads the image tags off the UI thread and then posts spinner.setItemsArray back to the UI
	 * thread, because the view may only be changed there. It replaces photoTypes and tagValues,
	 * which the dialog code also uses.
	 */
	public void getImageTag()
	{
		/**
		 * get image tags
		 */
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				tags = ImageTag.getTags();
				photoTypes = new ArrayList<>();

				// Null tags give an empty array, so the spinner receives an empty list.
				tagValues = tags != null ? tags.toArray(new ImageTag[tags.size()]) : new ImageTag[0];
				for (ImageTag tag : tagValues) {
					photoTypes.add(String.valueOf(tag.getIamgeTagName()));
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						spPhotoType.setItemsArray(photoTypes);
					}
				});
			}
		});
		thread.start();
	}

	public void setImageTap() {
		// The toolbar's visibility is the only state used for the toggle: if visible it hides,
		// otherwise it shows.
		if (myToolbar.getVisibility() == View.VISIBLE) {
			hideToolBar();
		}
		// the toolbar is hidden, then show it now
		else {
			showToolBar();
		}
	}

	private void showToolBar() {
		try {
			// Each call sets a listener on the view's single ViewPropertyAnimator, replacing the
			// listener set by the other method. The toolbar becomes visible at the animation
			// start, so it is seen sliding back to translationY 0.
			myToolbar.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					myToolbar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			}).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void hideToolBar() {
		try {
			// The toolbar moves up by its bottom coordinate; for example, with a bottom of 56 px
			// it moves to -56, fully above its normal place. It is set to GONE only when the
			// animation ends, so the slide stays visible.
			myToolbar.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					myToolbar.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			}).translationY(-myToolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
}
