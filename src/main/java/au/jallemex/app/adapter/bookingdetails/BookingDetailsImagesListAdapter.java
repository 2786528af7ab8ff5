/*
 * Backs a grid of booking photos: each cell loads its picture with Picasso, a local image from its
 * own path and a remote one from a link built on the photo prefix. Tapping a cell opens
 * DialogViewImage over the whole list at that position. Long-pressing a remote image asks for
 * confirmation, then sends a delete request on a worker thread. The result is handled on the main
 * looper, where the grid is refreshed and the position is passed to the callback. The progress
 * overlay is shown and hidden by posting to MainApplication.sLastActivity's UI thread, so the
 * worker thread can also call those helpers.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.DialogViewImage;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BookingDetailsImagesListAdapter extends BaseAdapter {



    private final Context context;
    /**
     * The list the caller passed in, held by reference, so the count, the cells, the tap dialog
     * and the delete request all read it as it stands at that moment.
     */
    private final ArrayList<Image> images;
    /**
     * May be null. After a successful delete it is told the position of the image that was removed
     * on the server.
     */
    private ImageBookingDetailsCallBack imageDeletable;
    /**
     * Joined with a remote image's path by Utils.getLink to form the address Picasso loads.
     */
    private String prefexUrl = RequestWrapper.PHOTO_PATH;

    public BookingDetailsImagesListAdapter(Context context, ArrayList<Image> images, ImageBookingDetailsCallBack imageDeletable) {

        this.context = context;
        this.images = images;
        this.imageDeletable = imageDeletable;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different image once earlier items are
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled cell is reused as it is and only a null one is inflated, so the image and
        // both listeners below are set again on every call to replace the previous item's.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.grid_item_booking_details, parent, false);
        }

        final ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);

        // The local branch loads the path without resizing, while remote images are limited to
        // 100x100. A local link with a scheme loads as given; a file path (the camera's photo)
        // gets a file scheme.
        if (images.get(position).getIslocal()) {
            if (images.get(position).getImagePath().contains("://")) {

                Picasso.get()
                        .load(images.get(position).getImagePath())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.default_photo)
                        .into(imageView);
            } else {
                Picasso.get()
                        .load("file://" + images.get(position).getImagePath())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.default_photo)
                        .into(imageView);
            }

        } else {

            // onlyScaleDown leaves images already within 100x100 at their size. Larger ones are
            // scaled to fill the square, then centerCrop trims the overflow. For example, 400x300
            // becomes about 133x100, and then 100x100 with the sides cut off.
            Picasso.get()
                    .load(Utils.getLink(prefexUrl, images.get(position).getImagePath()))
                    .resize(100, 100)
                    .onlyScaleDown()
                    .centerCrop()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.default_photo)
                    .into(imageView);
        }

        // The listener keeps the position from when this cell was bound. If the list has since
        // shrunk, get throws IndexOutOfBoundsException, which is caught and recorded to
        // Crashlytics rather than crashing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {


                    if (!images.isEmpty()) {
                        // The dialog is shown through the last activity's fragment manager, not
                        // through the adapter's context, and receives the full list so it can
                        // start at this position.
                        DialogViewImage.newInstanceOFDialogViewImage(position, images.get(position).getImagePath(), images, null).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    iobe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(iobe);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        // Returning true consumes the long press, so a normal click does not also fire
        // afterwards.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                try {
                    // only remote images can be deleted
                    if (!images.isEmpty() && !images.get(position).getIslocal()) {
                        // The booking id comes from the image's own booking. A null booking would
                        // raise an exception here, which falls to the generic catch below.
                        sendDeleteImage(position, images.get(position).getBooking().getId(), pb_loading_image);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    iobe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(iobe);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * Does nothing when no activity is recorded. Otherwise the visibility change always runs on
     * the UI thread, whichever thread calls this.
     */
    private void showProgress(View pb_loading_image) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Mirror of showProgress, hiding the overlay with GONE so it takes no space in the cell.
     */
    private void dismissProgress(View pb_loading_image) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Nothing is sent until the user confirms. Without a connection no dialog appears: the overlay
     * is hidden and the no-connection message is shown instead.
     */
    private void sendDeleteImage(final int position, int bookingId, ViewGroup pb_loading_image) {
        if (MainApplication.isConnected) {
            // setCancelable(false) keeps the dialog open until the user picks Delete or Cancel.
            // Back or an outside tap does not close it.
            AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.Confirm).setCancelable(false).setMessage(R.string.delete_image).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(pb_loading_image);

                    // request runs off the UI thread, result is handled on the main looper
                    new Thread(new Runnable() {
                        public void run() {
                            // Stays null if the request throws, and the handler then only hides
                            // the overlay.
                            MsgProfileResponse response = null;
                            try {
                                response = RequestWrapper.getDeleteImage(images.get(position).getActualImageId(), bookingId);
                            } catch (IndexOutOfBoundsException iobe) {
                                iobe.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(iobe);
                            } catch (JsonSyntaxException e2) {
                                FirebaseCrashlytics.getInstance().recordException(e2);
                                e2.printStackTrace();

                                // The overlay is hidden at once on a parse or other failure. The
                                // handler below hides it again, which has no further effect. The
                                // IndexOutOfBounds branch leaves hiding to the handler.
                                dismissProgress(pb_loading_image);

                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                dismissProgress(pb_loading_image);

                                ex.printStackTrace();
                            }

                            final MsgProfileResponse responseFinal = response;
                            // Created on the worker thread but bound to the main looper, so
                            // handleMessage runs on the UI thread. The empty message only serves
                            // to trigger it, carrying the result in through responseFinal.
                            Handler handler = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    dismissProgress(pb_loading_image);
                                    try {

                                        // A null response skips the switch, and any type other
                                        // than success or error leaves only the dismiss already
                                        // done above.
                                        if (responseFinal != null)
                                            switch (responseFinal.getType()) {
                                                case success:
                                                    try {
                                                        // The adapter does not remove the image from its
                                                        // list itself. It refreshes the grid and hands the
                                                        // position captured at bind time to the callback.
                                                        notifyDataSetChanged();

                                                        if (imageDeletable != null)
                                                            imageDeletable.deleteImage(position);

                                                        dismissProgress(pb_loading_image);
                                                    } catch (IndexOutOfBoundsException iobe) {
                                                        iobe.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(iobe);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                    break;
                                                case error:
                                                    dismissProgress(pb_loading_image);

                                                    break;
                                            }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            };
                            handler.sendMessage(handler.obtainMessage());
                        }
                    }).start();
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            // The dialog's buttons only exist once it is shown, so the negative button's text
            // color is set in the show listener rather than before show.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            });
            alertDialog.show();

        } else {
            dismissProgress(pb_loading_image);

            // Reached only when MainApplication.isConnected is false; the request is never
            // attempted.
            MsgWrapper.MsgNoInternetConnection();
        }
    }

}
