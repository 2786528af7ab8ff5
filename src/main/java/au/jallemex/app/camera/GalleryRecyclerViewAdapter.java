/*
 * Shows a list of image file URIs as small thumbnails and, when one is tapped, opens a crop or
 * edit screen for that image. onCreateViewHolder inflates one row layout for every position, and
 * onBindViewHolder loads the thumbnail with Picasso and attaches a click listener. On a tap the
 * listener reads the image bounds and the whole file into a byte array through getBytes. It then
 * replaces fragment_container with a fragment chosen by the isFromProfile and isFromCustomer
 * flags, passing the bytes, a rotation and the image size.
 */
package au.jallemex.app.camera;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.customer.cropimage.CustomerCropImageFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * The constructor replaces this empty list with the caller's list reference, so getItemCount and
   * onBindViewHolder read that same list.
   */
  private List<Uri> mDataset = new ArrayList<>();

  private Activity activity;
  private FragmentManager fragmentManager;
  /**
   * Used only on the customer path; the other two paths pick their own rotation.
   */
  private int rotation;
  /**
   * Checked before isFromCustomer, so when both flags are true the profile crop screen wins.
   */
  private boolean isFromProfile;
  private boolean isFromCustomer;
  private final int VIEW_ITEM = 1;

  public GalleryRecyclerViewAdapter(List<Uri> myDataset, Activity activity,
      FragmentManager fragmentManager, int rotation, boolean isFromProfile,
      boolean isFromCustomer) {
    mDataset = myDataset;
    this.fragmentManager = fragmentManager;
    this.rotation = rotation;
    this.activity = activity;
    this.isFromProfile = isFromProfile;
    this.isFromCustomer = isFromCustomer;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    RecyclerView.ViewHolder vh;
    View v =
        LayoutInflater.from(activity).inflate(R.layout.row_recycler_view_gallery,
            parent, false);
    // Every view type gets a TopViewHolder, which is what makes the casts in onBindViewHolder
    // hold.
    vh = new TopViewHolder(v);
    return vh;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    final Uri uri = mDataset.get(position);

    // onlyScaleDown leaves images already under 80x80 at their size, and centerCrop fills the
    // square; the placeholder shows until loading finishes.
    RequestCreator rc =
        Picasso.get()
            .load(Uri.parse("file://" + uri))
            .resize(80, 80)
            .onlyScaleDown()
            .centerCrop()
            .placeholder(R.drawable.default_photo);

    rc.into(((TopViewHolder) holder).img);
    ((TopViewHolder) holder).img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          ImageParameters mImageParams = new ImageParameters();

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;  // obtain the size of the image, without loading it in memory
          BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);

          // The two locals cross names, so in the end mCoverHeight gets the decoded height and
          // mCoverWidth the decoded width.
          int desiredWidth = options.outHeight;
          int desiredHeight = options.outWidth;

          mImageParams.mCoverHeight = desiredWidth;
          mImageParams.mCoverWidth = desiredHeight;

          InputStream iStream =
              activity.getContentResolver().openInputStream(Uri.parse("file:///" + uri.getPath()));

          byte[] inputData;
          // The finally block closes the stream even when reading throws; that IOException then
          // reaches the outer catch.
          try {
            inputData = getBytes(iStream);
          } finally {
            iStream.close();
          }
          // Rotation passed on: 0 for profile, the constructor's rotation for customer, otherwise
          // the file's EXIF orientation.
          if (isFromProfile) {
            CropImageFragment cropImageFragment =
                CropImageFragment.newInstance(inputData, 0, mImageParams.createCopy());
            // Adding to the back stack lets Back return to this gallery.
            fragmentManager.beginTransaction().replace(R.id.fragment_container, cropImageFragment,
                CropImageFragment.TAG).addToBackStack(null).commit();
          } else if (isFromCustomer) {
            CustomerCropImageFragment cropImageFragment =
                CustomerCropImageFragment.newInstance(inputData, rotation,
                    mImageParams.createCopy());
            fragmentManager.beginTransaction().replace(R.id.fragment_container, cropImageFragment,
                CustomerCropImageFragment.TAG).addToBackStack(null).commit();
          } else {
            int orientation =
                Utils.getOrientationFromExif(Uri.parse("file:///" + uri.getPath()).getPath());
            // A result of -1 is passed on as 0.
            if (orientation == -1) {
              orientation = 0;
            }
            EditSavePhotoFragment photoFragment =
                EditSavePhotoFragment.newInstance(inputData, orientation, mImageParams.createCopy());
            fragmentManager.beginTransaction().replace(R.id.fragment_container, photoFragment,
                EditSavePhotoFragment.TAG).addToBackStack(null).commit();
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  private class TopViewHolder extends RecyclerView.ViewHolder {
    public ImageView img;

    private TopViewHolder(View itemView) {
      super(itemView);
      img = (ImageView) itemView.findViewById(R.id.img);
    }
  }

  /**
   * Copies the stream in chunks of up to 1024 bytes until read returns -1; a 2500-byte file
   * arrives as 1024, 1024 and 452, and only len bytes of each chunk are written.
   */
  private byte[] getBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];

    int len = 0;
    while ((len = inputStream.read(buffer)) != -1) {
      byteBuffer.write(buffer, 0, len);
    }
    return byteBuffer.toByteArray();
  }

  /**
   * Always the same type, so all rows share one layout.
   */
  @Override
  public int getItemViewType(int position) {
    return VIEW_ITEM;
  }
}
