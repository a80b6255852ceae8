/*
 * Fills each row of a station list from a Station array. The row layout is inflated only when no
 * view is offered for reuse; then the PID, the designation and the recovery condition text, plus
 * two images, are set from the station at that position.
 */
package com.sylevel.bmmaps.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.util.MarkerIconCache;

public class StationListAdapter extends ArrayAdapter<Station> {
    private Station[] stations;
    private Activity activity;

    public StationListAdapter(Context context, int resource, Station[] objects) {
        super(context, resource, objects);
        stations = objects;
        // The context must be an Activity, because getView uses its layout inflater; any other
        // context throws ClassCastException here.
        activity = (Activity)context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.listview_stationmarker, null);

        Station station = stations[position];

        TextView pidTextView = convertView.findViewById(R.id.stationlist_pid);
        TextView descTextView = convertView.findViewById(R.id.stationlist_description);
        TextView condTextView = convertView.findViewById(R.id.stationlist_lastrecv);

        pidTextView.setText(station.code);
        descTextView.setText(station.description);
        condTextView.setText(String.format("Last Recovery: %s", station.condition.toString()));

        ImageView markerView = convertView.findViewById(R.id.stationlist_marker);
        ImageView iconView = convertView.findViewById(R.id.stationlist_icon);

        // The marker bitmap comes from MarkerIconCache, which the map shares, and is keyed by the
        // station's display code.
        markerView.setImageBitmap(MarkerIconCache.getBitmap(station, activity));
        iconView.setImageResource(station.getIconResource());

        return convertView;
    }
}
