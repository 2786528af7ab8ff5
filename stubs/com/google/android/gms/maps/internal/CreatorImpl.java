/*
 * Each engine object here is a java.lang.reflect.Proxy that answers calls by their method name,
 * and each MapView or map fragment gets one MapState holding what the screen added. Camera updates
 * are functions applied to the camera at once, and listeners run later on the main looper. Unlike
 * Play services, nothing is drawn, and touches on the view are read only as clicks.
 */
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzb;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the Google Play services maps engine, the module that a device's Play services
 * load under this name for MapView, MapFragment, SupportMapFragment, MapsInitializer,
 * CameraUpdateFactory and BitmapDescriptorFactory. It draws nothing: each map is a {@link MapState}
 * that keeps its markers, polylines and camera, answers the reads from them and hands itself to
 * getMapAsync on the main looper, as a device does once the map is up.
 */
public class CreatorImpl extends zzb implements zzf {

    public CreatorImpl() {
        super("com.google.android.gms.maps.internal.ICreator");
    }

    /** A map: what has been put on it, its camera and the listeners the screen set. */
    public static final class MapState {
        public final List<Marker> markers = new ArrayList<>();
        public final List<PolylineOptions> polylines = new ArrayList<>();
        private final List<zzx> markerDelegates = new ArrayList<>();
        public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private final Handler main = new Handler(Looper.getMainLooper());
        private final IGoogleMapDelegate delegate;
        private zzat onMarkerClick;
        private zzal onMapClick;
        private zzp onCameraIdle;
        private zzt onCameraMove;

        MapState(GoogleMapOptions options) {
            if (options != null && options.getCamera() != null) {
                camera = options.getCamera();
            }
            delegate = proxy(IGoogleMapDelegate.class, (name, args) -> {
                switch (name) {
                    case "addMarker":
                        zzx marker = marker((MarkerOptions) args[0]);
                        markers.add(new Marker(marker));
                        markerDelegates.add(marker);
                        return marker;
                    case "addPolyline":
                        PolylineOptions polyline = (PolylineOptions) args[0];
                        polylines.add(polyline);
                        return proxy(com.google.android.gms.internal.maps.zzad.class, (call, values) ->
                                call.equals("zzo") ? polylines.remove(polyline) : call.equals("zzn") ? polyline.getPoints() : null);
                    case "clear":
                        markers.clear();
                        markerDelegates.clear();
                        polylines.clear();
                        return null;
                    case "getCameraPosition":
                        return camera;
                    case "moveCamera":
                    case "animateCamera":
                    case "animateCameraWithCallback":
                    case "animateCameraWithDurationAndCallback":
                        // The camera jumps straight to its end position, with no animation and
                        // with any duration ignored; the move listener, the callback and the idle
                        // listener then run together in one posted task, whereas Play services
                        // animates the camera over time.
                        move((IObjectWrapper) args[0], args[args.length - 1] instanceof zzd ? (zzd) args[args.length - 1] : null);
                        return null;
                    case "getProjection":
                        // fromScreenLocation gives the camera target for any screen point, unlike
                        // Play services, which turns the given point into its own LatLng.
                        return proxy(IProjectionDelegate.class, (call, values) -> call.equals("fromScreenLocation") ? camera.target
                                : call.equals("getVisibleRegion") ? region() : null);
                    case "setOnMapClickListener":
                        onMapClick = (zzal) args[0];
                        return null;
                    case "setOnMarkerClickListener":
                        onMarkerClick = (zzat) args[0];
                        return null;
                    case "setOnCameraIdleListener":
                        onCameraIdle = (zzp) args[0];
                        return null;
                    case "setOnCameraMoveListener":
                        onCameraMove = (zzt) args[0];
                        return null;
                    case "setOnMapLoadedCallback":
                        main.post(() -> call(() -> ((zzan) args[0]).zzb()));
                        return null;
                    default:
                        return null;
                }
            });
        }

        /** A finger's tap on a marker: the screen's marker listener answers whether it took it. */
        public boolean tap(Marker marker) throws android.os.RemoteException {
            return onMarkerClick != null && onMarkerClick.zzb(markerDelegates.get(markers.indexOf(marker)));
        }

        /** A finger's tap on the map away from its markers: the screen's map listener gets the point as the projection reads it. */
        void tap() {
            if (onMapClick != null) {
                // The map click listener always gets the camera target, not the point that was
                // tapped as in Play services.
                call(() -> onMapClick.zzb(camera.target));
            }
        }

        @SuppressWarnings("unchecked")
        private void move(IObjectWrapper update, zzd callback) {
            camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap(update)).apply(camera);
            main.post(() -> call(() -> {
                if (onCameraMove != null) {
                    onCameraMove.zzb();
                }
                if (callback != null) {
                    callback.zzb();
                }
                if (onCameraIdle != null) {
                    onCameraIdle.zzb();
                }
            }));
        }

        /** What shows around the camera's target: half a world's width at zoom 0, halved at each level. */
        private VisibleRegion region() {
            double half = 180 / Math.pow(2, camera.zoom);
            LatLng target = camera.target;
            LatLng south = new LatLng(Math.max(-90, target.latitude - half), target.longitude - half);
            LatLng north = new LatLng(Math.min(90, target.latitude + half), target.longitude + half);
            return new VisibleRegion(south, new LatLng(south.latitude, north.longitude), new LatLng(north.latitude, south.longitude),
                    north, new LatLngBounds(south, north));
        }

        private zzx marker(MarkerOptions options) {
            Object[] tag = new Object[1];
            boolean[] shown = new boolean[1];
            zzx[] self = new zzx[1];
            self[0] = proxy(zzx.class, (name, args) -> {
                switch (name) {
                    case "zzi": return options.getPosition();
                    case "zzu": return options.position((LatLng) args[0]);
                    case "zzl": return options.getTitle();
                    case "zzy": return options.title((String) args[0]);
                    case "zzk": return options.getSnippet();
                    case "zzw": return options.snippet((String) args[0]);
                    case "zzs": return options.icon(new BitmapDescriptor((IObjectWrapper) args[0]));
                    case "zzG": return options.isVisible();
                    case "zzz": return options.visible((Boolean) args[0]);
                    case "zzh": return ObjectWrapper.wrap(tag[0]);
                    case "zzx": return tag[0] = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    case "zzF": return shown[0];
                    case "zzB": return shown[0] = true;
                    case "zzm": return shown[0] = false;
                    case "zzn": return markerDelegates.remove(self[0]) && markers.remove(new Marker(self[0]));
                    case "zzC": return args[0] == self[0];
                    case "zzg": return System.identityHashCode(self[0]);
                    case "zzj": return "m" + System.identityHashCode(self[0]);
                    default: return null;
                }
            });
            return self[0];
        }
    }

    /** One call to the engine: its method's name and arguments; the answer or null. */
    private interface Call {
        Object answer(String name, Object[] args) throws Exception;
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void call(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An engine part: the calls it answers itself, and for the rest the blank of each type
     * (false, 0, nothing, or another part that answers blanks: the UI settings, for example).
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Call answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            Object answer = answers.answer(method.getName(), args);
            Class<?> r = method.getReturnType();
            if (answer != null && (r == void.class || r.isInstance(answer) || r.isPrimitive())) {
                return r == void.class ? null : answer;
            }
            return r == boolean.class ? false : r == int.class ? 0 : r == float.class ? 0f
                    : r.isInterface() && r != List.class ? proxy(r, (name, values) -> null) : null;
        });
    }

    /** Where the engine hands a screen its map: on the main looper, once the map is up. */
    private static Object mapHolder(MapState map, String name, Object[] args) {
        switch (name) {
            case "getMap":
                return map.delegate;
            case "isReady":
                return true;
            case "getMapAsync":
                map.main.post(() -> call(() -> ((zzar) args[0]).zzb(map.delegate)));
                return null;
            default:
                return null;
        }
    }

    @Override
    public int zzd() {
        return 1;
    }

    /** CameraUpdateFactory: each update is the change it makes to a camera. */
    @Override
    public ICameraUpdateFactoryDelegate zze() {
        return proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap((UnaryOperator<CameraPosition>) c -> {
            switch (name) {
                case "newCameraPosition": return (CameraPosition) args[0];
                case "newLatLng": return new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing);
                case "newLatLngZoom": return new CameraPosition((LatLng) args[0], (Float) args[1], c.tilt, c.bearing);
                case "newLatLngBounds":
                // Bounds only move the camera to their center and keep the zoom, and padding and
                // size arguments are ignored, while CameraUpdateFactory in Play services also
                // changes the zoom so that the bounds fit.
                case "newLatLngBoundsWithSize": return new CameraPosition(((LatLngBounds) args[0]).getCenter(), c.zoom, c.tilt, c.bearing);
                case "zoomTo": return new CameraPosition(c.target, (Float) args[0], c.tilt, c.bearing);
                case "zoomBy":
                // zoomByWithFocus ignores its focus point, so the target does not shift toward it
                // as it does in Play services.
                case "zoomByWithFocus": return new CameraPosition(c.target, c.zoom + (Float) args[0], c.tilt, c.bearing);
                case "zoomIn": return new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing);
                case "zoomOut": return new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing);
                default: return c;
            }
        }));
    }

    /** MapFragment and SupportMapFragment. */
    @Override
    public IMapFragmentDelegate zzf(IObjectWrapper activity) {
        MapState map = new MapState(null);
        return proxy(IMapFragmentDelegate.class, (name, args) -> {
            if (name.equals("onCreateView")) {
                FrameLayout view = new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0])).getContext());
                view.setTag(map);
                view.setOnClickListener(v -> map.tap());
                return ObjectWrapper.wrap(view);
            }
            return mapHolder(map, name, args);
        });
    }

    /** MapView. */
    @Override
    public IMapViewDelegate zzg(IObjectWrapper context, GoogleMapOptions options) {
        FrameLayout view = new FrameLayout((Context) ObjectWrapper.unwrap(context));
        MapState map = new MapState(options);
        view.setTag(map);
        view.setOnClickListener(v -> map.tap());
        return proxy(IMapViewDelegate.class, (name, args) -> name.equals("getView") ? ObjectWrapper.wrap(view) : mapHolder(map, name, args));
    }

    @Override
    public IStreetViewPanoramaFragmentDelegate zzh(IObjectWrapper activity) {
        // Street View gets no delegate here, while Play services supplies one for
        // StreetViewPanoramaView and its fragments.
        return null;
    }

    @Override
    public IStreetViewPanoramaViewDelegate zzi(IObjectWrapper context, StreetViewPanoramaOptions options) {
        return null;
    }

    /** BitmapDescriptorFactory: each descriptor holds what it was made from. */
    @Override
    public zzi zzj() {
        return proxy(zzi.class, (name, args) -> ObjectWrapper.wrap(args == null ? name : args[0]));
    }

    @Override
    public void zzk(IObjectWrapper resources, int version) {
    }

    @Override
    public void zzl(IObjectWrapper context, int renderer) {
    }
}
