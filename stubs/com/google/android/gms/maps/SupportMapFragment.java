/*
 * Stand-in for Google Play services (not served, and it needs the Play services app on the phone):
 * only the members SGO calls, so that its code runs. Nothing is drawn or sent.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The map's place on the screen; it holds one GoogleMap and draws no map. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows a text label, whereas Play services draws a map.
        TextView view = new TextView(getActivity());
        view.setText("Mapa");
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
