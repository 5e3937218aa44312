/*
 * Shows the placeName of each PlaceInfo in a given list, one text row per entry, and reuses
 * inflated rows through a ViewHolder stored in each row's tag.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdaptorPlaceList extends BaseAdapter {
    Activity activity;
    /**
     * Public and held by reference; getCount and getView read it on every call, so callers that
     * change it must call notifyDataSetChanged.
     */
    public ArrayList<PlaceInfo> placeInfoList;

    public AdaptorPlaceList(Activity activity, ArrayList<PlaceInfo> placeInfoListIn) {
        this.activity = activity;
        placeInfoList = placeInfoListIn;
    }

    @Override
    public int getCount() {
        return placeInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return placeInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_placelist, null);

            holder = new ViewHolder();
            holder.mPlaceName = (TextView) convertView.findViewById(R.id.tvAdaptorPlaceListPlaceName);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position must lie within the current list size, or get throws IndexOutOfBoundsException.
        PlaceInfo item = placeInfoList.get(position);

        holder.mPlaceName.setText(item.placeName);

        return convertView;
    }

    private class ViewHolder {
        TextView mPlaceName;
    }
}
