package com.velbevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensadex.velbevo.models.MBeacon;

import java.util.ArrayList;

/**
 * The My Beacons rows: name, state and the live reading of a beacon the scan has seen. It shows
 * the list it is given, which its owner refills in place.
 */
public class BeaconConfigurationAdapter extends ArrayAdapter<MBeacon> {

    public BeaconConfigurationAdapter(Context context, ArrayList<MBeacon> beacons) {
        super(context, 0, beacons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_beacon, parent, false);
        }
        MBeacon beacon = getItem(position);
        ((TextView) convertView.findViewById(R.id.beacon_name)).setText(beacon.getName());
        ((TextView) convertView.findViewById(R.id.beacon_state)).setText("A".equals(beacon.getBeaconState())
                ? R.string.beacon_active : R.string.beacon_not_active);
        ((TextView) convertView.findViewById(R.id.beacon_reading)).setText(beacon.getRSSI() != 0
                ? beacon.getRSSI() + " dBm" : getContext().getString(R.string.beacon_not_in_range));
        return convertView;
    }
}
