// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The fragment that shows a map. It draws a plain, map-coloured view and owns one GoogleMap,
 * which reads this fragment's view for the size of the area it shows. Declared in layouts with
 * a fragment tag, so it keeps a public no-argument constructor.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /** For tests: the map this fragment owns. */
    public GoogleMap getMap() {
        return map;
    }
}
