package au.jallemex.app;

import android.graphics.Bitmap;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Stand-in for the Google Play services maps engine, which a device loads and Robolectric lacks:
 * BitmapDescriptorFactory gets a delegate that wraps each marker image as it is given.
 */
public final class TestMapsEngine implements zzi {

    private TestMapsEngine() {
    }

    public static void install() {
        BitmapDescriptorFactory.zza(new TestMapsEngine());
    }

    @Override
    public IObjectWrapper zzd() {
        return ObjectWrapper.wrap(0f);
    }

    @Override
    public IObjectWrapper zze(float hue) {
        return ObjectWrapper.wrap(hue);
    }

    @Override
    public IObjectWrapper zzf(String assetName) {
        return ObjectWrapper.wrap(assetName);
    }

    @Override
    public IObjectWrapper zzg(Bitmap bitmap) {
        return ObjectWrapper.wrap(bitmap);
    }

    @Override
    public IObjectWrapper zzh(String fileName) {
        return ObjectWrapper.wrap(fileName);
    }

    @Override
    public IObjectWrapper zzi(String path) {
        return ObjectWrapper.wrap(path);
    }

    @Override
    public IObjectWrapper zzj(int resourceId) {
        return ObjectWrapper.wrap(resourceId);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
