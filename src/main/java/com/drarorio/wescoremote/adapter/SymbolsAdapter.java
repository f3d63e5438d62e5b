/*
 * Backs a list of twelve symbol rows, each with a title string and an icon whose drawable is found
 * by name when the row is bound. The constructor fills both lists once from string resources, and
 * nothing here changes them afterwards. Position i pairs titles.get(i) with icons.get(i), so
 * reload only asks the list view to redraw.
 */
package com.drarorio.wescoremote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;

import java.util.ArrayList;

public class SymbolsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * titles and icons are parallel lists: entry i of each belongs to the same row.
     */
    private ArrayList<String> titles;
    private ArrayList<String> icons;

    public SymbolsAdapter(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
        titles = new ArrayList<>();
        icons = new ArrayList<>();
        // Entries 1 to 11 go into each list in order, then entry 12 into both, so the indices 0 to
        // 11 still line up across the two lists.
        titles.add(mContext.getString(R.string.symbols_title_01));
        titles.add(mContext.getString(R.string.symbols_title_02));
        titles.add(mContext.getString(R.string.symbols_title_03));
        titles.add(mContext.getString(R.string.symbols_title_04));
        titles.add(mContext.getString(R.string.symbols_title_05));
        titles.add(mContext.getString(R.string.symbols_title_06));
        titles.add(mContext.getString(R.string.symbols_title_07));
        titles.add(mContext.getString(R.string.symbols_title_08));
        titles.add(mContext.getString(R.string.symbols_title_09));
        titles.add(mContext.getString(R.string.symbols_title_10));
        titles.add(mContext.getString(R.string.symbols_title_11));
        icons.add(mContext.getString(R.string.symbols_icon_01));
        icons.add(mContext.getString(R.string.symbols_icon_02));
        icons.add(mContext.getString(R.string.symbols_icon_03));
        icons.add(mContext.getString(R.string.symbols_icon_04));
        icons.add(mContext.getString(R.string.symbols_icon_05));
        icons.add(mContext.getString(R.string.symbols_icon_06));
        icons.add(mContext.getString(R.string.symbols_icon_07));
        icons.add(mContext.getString(R.string.symbols_icon_08));
        icons.add(mContext.getString(R.string.symbols_icon_09));
        icons.add(mContext.getString(R.string.symbols_icon_10));
        icons.add(mContext.getString(R.string.symbols_icon_11));
        titles.add(mContext.getString(R.string.symbols_title_12));
        icons.add(mContext.getString(R.string.symbols_icon_12));
    }

    @Override
    public int getCount() {
        // The row count follows titles; icons holds the same number of entries.
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        // An item is just the row's title string.
        return titles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // The title is set in both branches because a recycled row still shows the text of the
        // position it held before.
        if (view == null) {
            view = mInflater.inflate(R.layout.listviewitem_symbols, viewGroup, false);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.symbols_list_item_title);
            holder.title.setText(titles.get(i));
            holder.icon = (ImageView) view.findViewById(R.id.symbols_list_item_icon);

            view.setTag(holder);
        } else {
            // Logs a marker each time a recycled row is rebound.
            App.log("[B]");
            holder = (ViewHolder) view.getTag();
            holder.title.setText(titles.get(i));
        }
        // The icon is set on every bind, so a reused row shows its own symbol.
        String exampleImage = icons.get(i);
        // The icon string is the name of a drawable resource, looked up in this app's package;
        // getIdentifier returns 0 when no drawable has that name.
        int resId = mContext.getResources().getIdentifier(exampleImage , "drawable", mContext.getPackageName());
        holder.icon.setImageResource(resId);

        return view;
    }

    public void reload() {
        // Logs the call, tagged with this method, then redraws; the underlying lists stay as the
        // constructor built them.
        App.log();
        notifyDataSetChanged();
    }

    /**
     * Title and icon views of one row, cached in the row's tag.
     */
    private class ViewHolder {
        TextView title;
        ImageView icon;
    }

}
