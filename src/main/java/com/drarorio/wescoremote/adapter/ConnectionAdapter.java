/*
 * Fills a list view with one row per peripheral in the shared App.hood list. Each row shows the
 * peripheral's address, its signal strength in dBm and as four bars, and a highlight when its
 * address matches App.hood.deviceAddress. The adapter keeps no copy of the data: counts, items and
 * colours are read again from App.hood on every call. Callers change that list, then call reload
 * to redraw it.
 */
package com.drarorio.wescoremote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Peripheral;

public class ConnectionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Used only to resolve colour resources while binding rows.
     */
    private Context mContext;

    public ConnectionAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        // A null hood reports zero rows, so the list view asks for no items or views.
        if (App.hood == null) {
            return 0;
        }
        return App.hood.arrayListPeripherals.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Peripheral at position i straight from the shared list, and getView casts
        // the result back to Peripheral.
        return App.hood.arrayListPeripherals.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift whenever the shared list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // The address is read once because it is both shown and compared with the selected address
        // below.
        final String deviceAddress = ((Peripheral) getItem(i)).device.getAddress();

        // A new row inflates the layout and looks up its child views once, keeping them in a
        // holder on the view's tag. A recycled row takes the holder back from its tag, so every
        // field set below must be set again for each position.
        if (view == null) {
            view = mInflater.inflate(R.layout.listviewitem_connection, viewGroup, false);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.connection_list_item_title);
            holder.connected = (TextView) view.findViewById(R.id.connection_list_item_connected);
            holder.rssi = (TextView) view.findViewById(R.id.connection_list_item_rssi);
            holder.address = (TextView) view.findViewById(R.id.connection_list_item_address);
            holder.background = view.findViewById(R.id.connection_list_item_background);

            holder.rssi1 = view.findViewById(R.id.connection_list_item_rssi1);
            holder.rssi2 = view.findViewById(R.id.connection_list_item_rssi2);
            holder.rssi3 = view.findViewById(R.id.connection_list_item_rssi3);
            holder.rssi4 = view.findViewById(R.id.connection_list_item_rssi4);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The title comes from the hood's displayDeviceName, not from the row's peripheral, so
        // rows differ only by address and signal.
        holder.title.setText(App.hood.displayDeviceName);
        holder.address.setText(deviceAddress);
        holder.rssi.setText(App.hood.arrayListPeripherals.get(i).rssi + " dBm");

        // Bars light from rssi1 upward: below -100 dBm none, from -100 to under -75 one, from -75
        // to under -50 two, and from -50 to under -25 three. For example, -60 lights rssi1 and
        // rssi2 and darkens the other two.
        if (App.hood.arrayListPeripherals.get(i).rssi < -100) {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.darkGrey));
        } else if (App.hood.arrayListPeripherals.get(i).rssi < -75) {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.darkGrey));
        } else if (App.hood.arrayListPeripherals.get(i).rssi < -50) {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.darkGrey));
        } else if (App.hood.arrayListPeripherals.get(i).rssi < -25) {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.darkGrey));
        } else if (App.hood.arrayListPeripherals.get(i).rssi >= 127) {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.darkGrey));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.darkGrey));
        } else {
            holder.rssi1.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi2.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi3.setBackgroundColor(mContext.getColor(R.color.white));
            holder.rssi4.setBackgroundColor(mContext.getColor(R.color.white));
        }

        // Both branches set the background and both text colours, so a recycled row never keeps
        // the highlight of the position it showed before.
        if (deviceAddress.equals(App.hood.deviceAddress)) {
            holder.background.setBackgroundColor(mContext.getColor(R.color.primary));
            holder.title.setTextColor(mContext.getColor(R.color.buttonTextColor));
            holder.address.setTextColor(mContext.getColor(R.color.buttonTextColor));
        } else {
            holder.background.setBackgroundColor(mContext.getColor(R.color.lightGrey));
            holder.title.setTextColor(mContext.getColor(R.color.white));
            holder.address.setTextColor(mContext.getColor(R.color.white));
        }

        return view;
    }

    /**
     * Redraws the list after App.hood's peripherals or selected address change; getView rereads
     * everything from the hood.
     */
    public void reload() {
        notifyDataSetChanged();
    }

    /**
     * Child views of one row, found once when the row is inflated and kept in its tag.
     */
    private class ViewHolder {
        TextView title;
        TextView connected;
        TextView rssi;
        TextView address;
        View background;

        View rssi1;
        View rssi2;
        View rssi3;
        View rssi4;
    }

}
