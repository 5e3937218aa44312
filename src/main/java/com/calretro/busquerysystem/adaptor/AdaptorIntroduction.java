/*
 * Shows lines of text, styling each line by the bracket marker it contains. The first marker
 * found, in a fixed order, sets the text color and size. Every marker is then removed from the
 * line before it is displayed.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdaptorIntroduction extends BaseAdapter {
    Activity activity;
    /**
     * Held by reference, not copied; callers that change it must notify the adapter.
     */
    public ArrayList<String> text;

    public AdaptorIntroduction(Activity activity, ArrayList<String> text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public int getCount() {
        return text.size();
    }

    @Override
    public Object getItem(int position) {
        return text.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_introduction, null);
            holder = new ViewHolder();
            holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorIntroductionMainText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String str = text.get(position);
        // Markers are tested in the order B, R, X, H, W, O, so a line such as "[R][B]Title" is
        // styled as [B], red at 14dip, and shows "Title".
        if (str.contains("[B]")) {
            holder.mText.setTextColor(Color.RED);
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else if (str.contains("[R]")) {
            holder.mText.setTextColor(Color.parseColor("#8a2be2"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        } else if (str.contains("[X]")) {
            holder.mText.setTextColor(Color.parseColor("#439639"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } else if (str.contains("[H]")) {
            holder.mText.setTextColor(Color.parseColor("#8b0f04"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } else if (str.contains("[W]")) { //white
            holder.mText.setTextColor(Color.parseColor("#ffffff"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else if (str.contains("[O]")) {
            holder.mText.setTextColor(Color.parseColor("#ffffff"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            // Each branch sets both color and size, so a recycled row never keeps the style of its
            // previous line.
            holder.mText.setTextColor(Color.BLUE);
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        // Every occurrence of all six markers is removed anywhere in the line, not only the marker
        // that chose the style.
        str = str.replace("[R]", "").replace("[B]", "").replace("[H]", "").replace("[X]", "").replace("[W]", "").replace("[O]", "");
        holder.mText.setText(str);
        return convertView;
    }

    private class ViewHolder {
        TextView mText;
    }
}
