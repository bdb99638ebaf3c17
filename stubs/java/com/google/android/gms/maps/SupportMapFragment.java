// Stand-in for Google Maps (play-services-maps) SupportMapFragment: a plain grey placeholder that lists the
// map's markers and camera target, and hands its GoogleMap to getMapAsync callers on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instead of the real fragment's map view with tiles, this draws text on grey: the camera
        // target, then each marker's title, one per line below the map's top padding, redrawn
        // whenever the map changes.
        View view = new PlaceholderView(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    /** Like the library, the callback runs later on the main thread, never inside this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private static class PlaceholderView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlaceholderView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float lineHeight = paint.getTextSize() * 1.4f;
            float y = map.getPadding()[1] + lineHeight;
            canvas.drawText("Map: " + map.getCameraPosition().target, lineHeight, y, paint);
            for (Marker marker : map.getMarkers()) {
                y += lineHeight;
                canvas.drawText("\u25CF " + marker.getTitle(), lineHeight, y, paint);
            }
        }
    }
}
