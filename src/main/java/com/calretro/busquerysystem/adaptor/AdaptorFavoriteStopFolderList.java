/*
 * Lists the favorite stop folders returned by FavoriteStop.getFolder and shows each folder's
 * English or Chinese name with its icon. When the adapter is built with delete enabled, each row's
 * button asks for confirmation before removing the folder. A confirmed delete calls
 * FavoriteStop.deleteFolder, reloads the folder list and refreshes the list view.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdaptorFavoriteStopFolderList extends BaseAdapter {
    Context mContext;
    String mLanguage;
    Activity activity;
    ArrayList<FavoriteStop.FavoriteStopFolderInfo> itemInfo;
    /**
     * When false the delete button is hidden on every row; nothing in getView makes it visible
     * again.
     */
    boolean mDeleteGroup;

    public AdaptorFavoriteStopFolderList(Activity activity, Context context, String lang, boolean bDeleteGroup) {
        this.activity = activity;
        mContext = context;
        mLanguage = lang;
        mDeleteGroup = bDeleteGroup;
        setData();
    }

    /**
     * Replaces itemInfo with the stored folders; a failure keeps the previous value, and callers
     * must refresh the view themselves.
     */
    public void setData() {
        try {
            itemInfo = FavoriteStop.getFolder();
        } catch (Exception ex) {
        }
    }

    @Override
    public int getCount() {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return itemInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_favoritestopfolderlist, null);
            holder = new ViewHolder();
            holder.mFolderName = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopFolder);
            holder.mImgDelete = (ImageButton) convertView.findViewById(R.id.imgBtnFavoriteStopFolderDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            final FavoriteStop.FavoriteStopFolderInfo item = itemInfo.get(position);

            if (!mDeleteGroup) {
                holder.mImgDelete.setVisibility(View.GONE);
            }
            // The folder rides on the button's tag, so a click acts on the folder bound most
            // recently, even after the row is recycled.
            holder.mImgDelete.setTag(item);

            holder.mImgDelete.setBackground(null);
            // Any language code starting with "en" in any case, such as "EN" or "en-US", gets the
            // English name; all others get the Chinese name.
            if (mLanguage.toLowerCase().startsWith("en")) {
                holder.mFolderName.setText(item.getEnglish());
            } else {
                holder.mFolderName.setText(item.getChinese());
            }


            Integer icon = item.getIcon();
            // A missing icon becomes 0, which setCompoundDrawablesWithIntrinsicBounds treats as no
            // drawable on that side.
            if (icon == null) icon = 0;

            holder.mFolderName.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            // Each bind sets a new listener that replaces the previous one on the recycled button.
            holder.mImgDelete.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(final View view) {
                    final FavoriteStop.FavoriteStopFolderInfo fi = (FavoriteStop.FavoriteStopFolderInfo) view.getTag();
                    new AlertDialog.Builder(mContext)
                            .setTitle(Translation.translation(mLanguage, "刪除常用路線/站牌群組", "Delete Favorite Route/Stop Group"))
                            .setMessage(Translation.translation(mLanguage, "請確認是否要刪除群組及群組內的常用路線/站牌", "Please confirm to delete the favorite route/stop group"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    FavoriteStop.deleteFolder(fi.getFolder());
                                    // Reloading from FavoriteStop keeps the list matched to what
                                    // is stored after the delete, and notifyDataSetChanged redraws
                                    // it.
                                    itemInfo = FavoriteStop.getFolder();
                                    notifyDataSetChanged();

                                }
                            }).setNegativeButton(android.R.string.no, null).show();

                }
            });

        } catch (Exception ex) {

        }
        return convertView;
    }

    private class ViewHolder {
        TextView mFolderName;
        ImageButton mImgDelete;
    }


}
