/*
 * Carries whether the shot was portrait and the preview cover's height and width between fragments
 * as a Parcelable. createCopy gives an independent object, so the sender can keep changing its
 * own.
 */
package au.jallemex.app.camera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size and orientation of the image being edited, passed to the crop and edit fragments in their
 * arguments.
 */
public class ImageParameters implements Parcelable {

    public boolean mIsPortrait;
    public int mCoverHeight;
    public int mCoverWidth;

    public ImageParameters() {
    }

    /**
     * Reads in the order writeToParcel writes: portrait byte, height, width; changing one order
     * without the other mixes up the fields.
     */
    protected ImageParameters(Parcel in) {
        mIsPortrait = in.readByte() != 0;
        mCoverHeight = in.readInt();
        mCoverWidth = in.readInt();
    }

    public ImageParameters createCopy() {
        ImageParameters copy = new ImageParameters();
        copy.mIsPortrait = mIsPortrait;
        copy.mCoverHeight = mCoverHeight;
        copy.mCoverWidth = mCoverWidth;
        return copy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as byte 1 or 0.
        dest.writeByte((byte) (mIsPortrait ? 1 : 0));
        dest.writeInt(mCoverHeight);
        dest.writeInt(mCoverWidth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}
