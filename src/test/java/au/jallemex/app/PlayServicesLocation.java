package au.jallemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import org.robolectric.RuntimeEnvironment;

/**
 * Google Play services' location service, the fused location provider that a device's Play services
 * give the app's LocationServices clients (SmartLocation's GoogleApiClient and FusedLocationApi, the
 * FusedLocationProviderClient): its last location is the freshest one the device's location manager
 * holds, and each fix that the location manager gets goes on to the listeners the app registered,
 * starting with the one it holds. Robolectric binds no Play services, so without it no location
 * client ever connects. TestWebService.start installs it with Play services.
 */
public final class PlayServicesLocation extends IGmsServiceBroker.Stub {

    private static final String START = "com.google.android.location.internal.GoogleLocationManagerService.START";
    private static final String SERVICE = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    private static final String LISTENER = "com.google.android.gms.location.ILocationListener";
    /** IGoogleLocationManagerService's calls that the client library makes: getLastLocation, updateLocationRequest. */
    private static final int GET_LAST_LOCATION = 7;
    private static final int UPDATE_LOCATION_REQUEST = 59;
    private static final int REQUEST_UPDATES = 1;

    private final Map<IBinder, LocationListener> listeners = new HashMap<>();

    private final Binder service = new Binder() {
        {
            attachInterface(null, SERVICE);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == GET_LAST_LOCATION) {
                data.enforceInterface(SERVICE);
                reply.writeNoException();
                write(reply, lastLocation());
                return true;
            }
            if (code == UPDATE_LOCATION_REQUEST) {
                data.enforceInterface(SERVICE);
                // LocationRequestUpdateData: field 1 the operation (1 request, 2 remove), 3 the app's ILocationListener.
                int operation = 0;
                IBinder client = null;
                int end = data.readInt() == 0 ? data.dataPosition() : SafeParcelReader.validateObjectHeader(data);
                while (data.dataPosition() < end) {
                    int field = SafeParcelReader.readHeader(data);
                    if (SafeParcelReader.getFieldId(field) == 1) {
                        operation = SafeParcelReader.readInt(data, field);
                    } else if (SafeParcelReader.getFieldId(field) == 3) {
                        client = SafeParcelReader.readIBinder(data, field);
                    } else {
                        SafeParcelReader.skipUnknownField(data, field);
                    }
                }
                if (client != null) {
                    update(client, operation == REQUEST_UPDATES);
                }
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /** Play services answer the location clients' binding (its package is installed by TestWebService). */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        String gms = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(START).setPackage(gms),
                new ComponentName(gms, "com.google.android.location.internal.GoogleLocationManagerService"), new PlayServicesLocation());
    }

    @Override
    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
        callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, null);
    }

    /**
     * The device's location manager. Play services' client library keeps its binding for the JVM's
     * life, so a later test's clients reach this service again: it asks the running app's.
     */
    private static LocationManager device() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location lastLocation() {
        LocationManager device = device();
        Location last = null;
        for (String provider : device.getProviders(true)) {
            Location known = device.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        return last;
    }

    private void update(IBinder client, boolean request) {
        LocationListener forward = listeners.remove(client);
        if (forward != null) {
            device().removeUpdates(forward);
        }
        if (request) {
            forward = location -> deliver(client, location);
            listeners.put(client, forward);
            device().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, forward, Looper.getMainLooper());
            Location last = lastLocation();
            if (last != null) {
                deliver(client, last);
            }
        }
    }

    private static void deliver(IBinder client, Location location) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER);
            write(data, location);
            client.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }

    private static void write(Parcel parcel, Location location) {
        parcel.writeInt(location == null ? 0 : 1);
        if (location != null) {
            location.writeToParcel(parcel, 0);
        }
    }
}
