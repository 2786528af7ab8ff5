/*
 * Hands a list of booking images to UploadImageService, which does the upload. Each method does
 * nothing for an empty list. Otherwise it shows an uploading toast, puts the list and booking data
 * into the start intent, and starts the service through MainApplication.sLastActivity.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.service.UploadImageService;

import java.util.ArrayList;

public class ImageBookingDetailsUtils {
    private Context context;
    private ArrayList<ImageRequestObjectBookingDetails> imgList;
    private int count = 0;

    public ImageBookingDetailsUtils(ArrayList<ImageRequestObjectBookingDetails> imgList, Context context) {
        this.imgList = imgList;
        this.context = context;
    }

    public void doFileUpload() {
        if (imgList.size() > 0) {
            Toast.makeText(context, context.getString(R.string.uploading), Toast.LENGTH_LONG).show();
            Intent startIntent = new Intent(context, UploadImageService.class);
            startIntent.putExtra("imgList", imgList);
            // Only the first image's booking id is sent, parsed to an int by Utils.ParseInteger.
            startIntent.putExtra("bookingID", Utils.ParseInteger(imgList.get(0).getBookingId()));
            // Distinguishes this start from doFileUploadCustomer, which sends 6 under the same
            // key.
            startIntent.putExtra("UploadImageLocation", 1);
            MainApplication.sLastActivity.startService(startIntent);
        }
    }

    public void doFileUploadCustomer(String access_token, int customer_id, Booking booking, int visitId) {
        if (imgList.size() > 0) {
            Toast.makeText(context, context.getString(R.string.uploading), Toast.LENGTH_LONG).show();
            Intent startIntent = new Intent(context, UploadImageService.class);
            startIntent.putExtra("imgList", imgList);
            // The cast selects the Parcelable overload of putExtra, so a Booking that does not
            // implement Parcelable throws ClassCastException here.
            startIntent.putExtra("booking", (Parcelable) booking);
            startIntent.putExtra("accessToken", access_token);
            startIntent.putExtra("visit_id", visitId);
            startIntent.putExtra("customer_id", customer_id);
            startIntent.putExtra("UploadImageLocation", 6);
            MainApplication.sLastActivity.startService(startIntent);
        }
    }
}
