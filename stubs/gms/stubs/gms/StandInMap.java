/*
 * Stand-in for the map that Google Play services' maps module keeps behind a GoogleMap (its
 * IGoogleMapDelegate, with the markers' and polylines' delegates). It keeps what the app's calls
 * give it: the markers (position, icon, title, snippet, visibility, alpha, anchor, tag, and the
 * info window shown, made by the app's adapter), the polylines, the camera position the app moves
 * to (fitted to a bounds by a web-Mercator projection of the view's size) and the listeners it
 * sets. A camera animation ends at once, its callback told on the main thread. Its view draws
 * them as plain shapes on a plain ground, and a tap on a marker goes to the app's marker click
 * listener, then, unless that consumes it, shows the marker's info window.
 */
package stubs.gms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzi;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class StandInMap {
    final View view;
    final IGoogleMapDelegate delegate = PlayServicesMaps.delegate(IGoogleMapDelegate.class, (self, name, a) -> call(name, a));
    public final List<Mark> markers = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public CameraPosition camera;
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    float maxZoom = 21f;
    /** The listeners and adapters set, by the name of their setter. */
    final Map<String, Object> listeners = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int ids;

    StandInMap(Context context, CameraPosition start) {
        camera = start != null ? start : new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
        view = new Surface(context);
    }

    /** The map of [mapView] (a MapView whose map was asked for), for a test to read what the app put on it. */
    public static StandInMap of(View mapView) {
        return ((Surface) ((android.view.ViewGroup) mapView).getChildAt(0)).map();
    }

    private Object call(String name, Object[] a) throws RemoteException {
        if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) {
            listeners.put(name, a[0]);
            return null;
        }
        switch (name) {
            case "addMarker": return add(markers, new Mark((MarkerOptions) a[0])).delegate;
            case "addPolyline": return add(lines, new Line((PolylineOptions) a[0])).delegate;
            case "clear": markers.clear(); lines.clear(); break;
            case "getCameraPosition": return camera;
            case "moveCamera": case "animateCamera": move((IObjectWrapper) a[0]); break;
            case "animateCameraWithCallback":
                move((IObjectWrapper) a[0]);
                zzd callback = (zzd) a[1];
                if (callback != null) main.post(() -> {
                    try {
                        callback.zzc(); // onFinish
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
                break;
            case "setMapType": mapType = (Integer) a[0]; break;
            case "setMaxZoomPreference": maxZoom = (Float) a[0]; break;
            default: throw PlayServicesMaps.unreached(name);
        }
        view.invalidate();
        return null;
    }

    private <T> T add(List<T> list, T item) {
        list.add(item);
        view.invalidate();
        return item;
    }

    @SuppressWarnings("unchecked")
    private void move(IObjectWrapper update) throws RemoteException {
        CameraPosition to = ((Function<StandInMap, CameraPosition>) ObjectWrapper.unwrap(update)).apply(this);
        camera = new CameraPosition(to.target, Math.min(to.zoom, maxZoom), to.tilt, to.bearing);
        zzt moved = (zzt) listeners.get("setOnCameraMoveListener");
        if (moved != null) moved.zzb();
    }

    /** The camera that shows [bounds] within [padding] of the view's edges; like the real map's, it needs a laid-out view. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) throw new IllegalStateException("Map size can't be 0: layout has not yet occurred for the map view");
        float density = view.getResources().getDisplayMetrics().density;
        double dx = Math.max(x(bounds.northeast) - x(bounds.southwest), 1e-9), dy = Math.max(y(bounds.southwest) - y(bounds.northeast), 1e-9);
        double scale = Math.min(Math.max(view.getWidth() - 2 * padding, 1) / dx, Math.max(view.getHeight() - 2 * padding, 1) / dy) / density;
        return new CameraPosition(bounds.getCenter(), (float) (Math.log(scale) / Math.log(2)), 0, 0);
    }

    /** Web Mercator at zoom 0, a world of 256 units. */
    private static double x(LatLng p) {
        return (p.longitude + 180) / 360 * 256;
    }

    private static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256;
    }

    /** Where [p] falls on the view. */
    private float[] screen(LatLng p) {
        double scale = Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        return new float[]{(float) ((x(p) - x(camera.target)) * scale + view.getWidth() / 2.0), (float) ((y(p) - y(camera.target)) * scale + view.getHeight() / 2.0)};
    }

    /** Shows [mark]'s info window, made by the app's adapter (its window, else its contents), else the title; one at a time. */
    private void showInfoWindow(Mark mark) throws RemoteException {
        for (Mark m : markers) m.infoWindow = null;
        zzi adapter = (zzi) listeners.get("setInfoWindowAdapter");
        View window = adapter == null ? null : ObjectWrapper.unwrap(adapter.zzb(mark.delegate));
        if (window == null && adapter != null) window = ObjectWrapper.unwrap(adapter.zzc(mark.delegate));
        if (window == null && mark.title != null) {
            TextView text = new TextView(view.getContext());
            text.setText(mark.snippet == null ? mark.title : mark.title + "\n" + mark.snippet);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            window = text;
        }
        mark.infoWindow = window;
        view.invalidate();
    }

    /** A marker, answering Marker's calls (the obfuscated names of its delegate, each with the Marker method it serves). */
    public final class Mark {
        final zzx delegate = PlayServicesMaps.delegate(zzx.class, this::call);
        public LatLng position;
        public Object icon;
        public String title, snippet;
        public boolean visible;
        public float alpha;
        final float anchorU, anchorV;
        IObjectWrapper tag = ObjectWrapper.wrap(null);
        /** The info window shown, null when none is. */
        public View infoWindow;
        final String id = "m" + ids++;

        Mark(MarkerOptions o) {
            position = o.getPosition();
            icon = o.getIcon() == null ? null : ObjectWrapper.unwrap(o.getIcon().zza());
            title = o.getTitle();
            snippet = o.getSnippet();
            visible = o.isVisible();
            alpha = o.getAlpha();
            anchorU = o.getAnchorU();
            anchorV = o.getAnchorV();
        }

        private Object call(Object self, String name, Object[] a) throws RemoteException {
            switch (name) {
                case "zzd": return alpha; // getAlpha
                case "zzg": return id.hashCode(); // hashCode
                case "zzh": return tag; // getTag
                case "zzi": return position; // getPosition
                case "zzj": return id; // getId
                case "zzl": return title; // getTitle
                case "zzm": infoWindow = null; break; // hideInfoWindow
                case "zzn": markers.remove(this); break; // remove
                case "zzo": alpha = (Float) a[0]; break; // setAlpha
                case "zzs": icon = ObjectWrapper.unwrap((IObjectWrapper) a[0]); break; // setIcon
                case "zzu": position = (LatLng) a[0]; break; // setPosition
                case "zzx": tag = (IObjectWrapper) a[0]; break; // setTag
                case "zzB": showInfoWindow(this); break; // showInfoWindow
                case "zzC": return a[0] == self; // equals
                case "zzF": return infoWindow != null; // isInfoWindowShown
                case "zzG": return visible; // isVisible
                default: throw PlayServicesMaps.unreached("Marker's " + name);
            }
            view.invalidate();
            return null;
        }
    }

    /** A polyline, answering Polyline's calls. */
    public final class Line {
        final zzad delegate = PlayServicesMaps.delegate(zzad.class, this::call);
        public List<LatLng> points;
        public final int color;
        public final float width;
        public final boolean visible;

        Line(PolylineOptions o) {
            points = new ArrayList<>(o.getPoints());
            color = o.getColor();
            width = o.getWidth();
            visible = o.isVisible();
        }

        @SuppressWarnings("unchecked")
        private Object call(Object self, String name, Object[] a) {
            if (!name.equals("zzv")) throw PlayServicesMaps.unreached("Polyline's " + name);
            points = new ArrayList<>((List<LatLng>) a[0]); // setPoints
            view.invalidate();
            return null;
        }
    }

    /** The map's view: a plain ground, each polyline a line, each marker its icon (a dot without one), the info window shown above its marker. */
    private final class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
        }

        StandInMap map() {
            return StandInMap.this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF4A6B4A : 0xFFE8E4DA);
            for (Line line : lines) {
                if (!line.visible) continue;
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                for (int i = 1; i < line.points.size(); i++) {
                    float[] from = screen(line.points.get(i - 1)), to = screen(line.points.get(i));
                    canvas.drawLine(from[0], from[1], to[0], to[1], paint);
                }
            }
            float dot = 8 * getResources().getDisplayMetrics().density;
            for (Mark m : markers) {
                if (!m.visible) continue;
                float[] at = screen(m.position);
                Drawable icon = m.icon instanceof Bitmap ? new BitmapDrawable(getResources(), (Bitmap) m.icon)
                        : m.icon instanceof Integer ? getContext().getDrawable((Integer) m.icon) : null;
                float top = at[1] - 2 * dot;
                if (icon == null) {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(at[0], at[1] - dot, dot, paint);
                } else {
                    int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                    top = at[1] - m.anchorV * h;
                    icon.setBounds((int) (at[0] - m.anchorU * w), (int) top, (int) (at[0] - m.anchorU * w) + w, (int) top + h);
                    icon.setAlpha((int) (m.alpha * 255));
                    icon.draw(canvas);
                }
                if (m.infoWindow != null) {
                    View w = m.infoWindow;
                    w.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
                    canvas.save();
                    canvas.translate(at[0] - w.getMeasuredWidth() / 2f, top - w.getMeasuredHeight());
                    w.draw(canvas);
                    canvas.restore();
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            float near = 24 * getResources().getDisplayMetrics().density;
            for (int i = markers.size() - 1; i >= 0; i--) {
                Mark m = markers.get(i);
                float[] at = screen(m.position);
                if (!m.visible || Math.abs(at[0] - e.getX()) > near || at[1] - e.getY() > 2 * near || e.getY() - at[1] > near) continue;
                try {
                    zzat click = (zzat) listeners.get("setOnMarkerClickListener");
                    if (click == null || !click.zzb(m.delegate)) showInfoWindow(m);
                } catch (RemoteException ex) {
                    throw new IllegalStateException(ex);
                }
                break;
            }
            return performClick();
        }
    }
}
