package au.jallemex.app.Utils;

import android.content.Context;

import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.models.ImageRequestObject;

import java.util.ArrayList;

/**
 * Uploads the before/after job photos picked on the start job screen: each photo becomes an
 * upload item of its booking, service and photo type, and the list goes to UploadImageService
 * the way ImageBookingDetailsUtils sends photos from the booking details.
 */
public class ImageUtils {
    private Context context;
    private ArrayList<ImageRequestObject> imgList;

    public ImageUtils(ArrayList<ImageRequestObject> imgList, Context context) {
        this.imgList = imgList;
        this.context = context;
    }

    public void doFileUpload() {
        ArrayList<ImageRequestObjectBookingDetails> uploads = new ArrayList<>();
        for (ImageRequestObject image : imgList) {
            ImageRequestObjectBookingDetails upload = new ImageRequestObjectBookingDetails();
            upload.setBookingId(image.getBookingId());
            upload.setService(image.getService());
            upload.setImageType(image.getImageType());
            upload.setComment(image.getComment());
            if (image.getUri() != null)
                upload.setImageFile(image.getUri().toString());
            uploads.add(upload);
        }
        new ImageBookingDetailsUtils(uploads, context).doFileUpload();
    }
}
