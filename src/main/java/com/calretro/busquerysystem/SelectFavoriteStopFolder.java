/*
 * Builds a dialog that either adds one stop/route to a favorite group, chosen from a list or newly
 * created, or lists groups in delete mode. showFavoriteStopFolder stores its arguments in fields,
 * inflates the layout, wires the list and buttons and shows an AlertDialog. The listeners read
 * those fields later, so an instance serves one open dialog at a time. Picking or creating a group
 * ends in addToFavoriteStop, which saves the entry, dismisses the dialog and shows a toast.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquerysystem.adaptor.AdaptorFavoriteStopFolderList;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtch.R;

public class SelectFavoriteStopFolder {

	View dialogView;
	AdaptorFavoriteStopFolderList adapter;
	String mStopIdRouteId, mStopLocationId, mLanguage;
	boolean mDeleteGroup = false;
    Dialog dialog;
    Context mContext;
    Activity mActivity;

    public void showFavoriteStopFolder(Activity activity, Context context, String language, String stopIdRouteId, String stopLocationId, DialogInterface.OnDismissListener onDismissListener) {
    	showFavoriteStopFolder(activity, context, language, stopIdRouteId, stopLocationId, onDismissListener, false);
    }    
    
    /**
     * bDeleteGroup decides the layout: delete mode hides the extra section, while normal mode
     * hides the back row and the delete column header. Any exception during setup is swallowed, so
     * the dialog then never appears.
     */
    public void showFavoriteStopFolder(Activity activity, Context context, String language, String stopIdRouteId, String stopLocationId, DialogInterface.OnDismissListener onDismissListener, boolean bDeleteGroup) {
    	try {
    	    mLanguage = language;
    	    mStopIdRouteId = stopIdRouteId;
    	    mStopLocationId = stopLocationId;
    	    mDeleteGroup = bDeleteGroup;
    	    mActivity = activity;
    	    mContext = context;
    	    
    	        AlertDialog.Builder builderSingle;
    	        	builderSingle = new AlertDialog.Builder(mActivity); 
            
            	LayoutInflater layoutInflater = mActivity.getLayoutInflater();
            	dialogView = layoutInflater.inflate(R.layout.activity_favoritestopfolderlist, null);
    	        builderSingle.setView(dialogView);
    			
    			TextView tv = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderFolder);
    			tv.setText(Translation.translation(mLanguage,"群組名稱", "Group Name"));
    			TextView tv1 = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderDelete);
    			tv1.setText(Translation.translation(mLanguage,"刪除", "Del"));
    			
    	        ListView lv = (ListView)dialogView.findViewById(R.id.lvFavoriteStopFolderList);
                // The adapter gets the delete flag as well, so it can show its rows to match the
                // mode.
                adapter = new AdaptorFavoriteStopFolderList(mActivity, mContext, mLanguage, mDeleteGroup);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(lvClickAddFavoriteStop);
                
                Button btn = (Button)dialogView.findViewById(R.id.btnFavoriteStopFolderListNew);
                btn.setText(Translation.translation(mLanguage,"新增群組", "New Group"));
                btn.setOnClickListener(clickNewFolder);
                
                btn = (Button)dialogView.findViewById(R.id.btnFavoriteStopFolderListBack);
                btn.setText(Translation.translation(mLanguage,"返回", "Back"));
                btn.setOnClickListener(clickBack);  
                if(mDeleteGroup) {
                	LinearLayout ll = (LinearLayout)dialogView.findViewById(R.id.llFavoriteStopFolderListExtra);
                	ll.setVisibility(View.GONE);
                }else {
                	LinearLayout ll = (LinearLayout)dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
                	ll.setVisibility(View.GONE);
                	ll = (LinearLayout)dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderHeaderDelete);
                	ll.setVisibility(View.GONE);
                }
              
            	LayoutInflater inflater = mActivity.getLayoutInflater();
                View customTitle = inflater.inflate(R.layout.custom_title_busschedule, null); 
                LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
                // The title bar's colour is fixed here instead of coming from
                // Config.getTitleColor.
                linearLayout.setBackgroundColor(Color.parseColor("#398AFC"));   
                TextView title  = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
                
                if (mDeleteGroup) {
                    title.setText(Translation.translation(mLanguage,"刪除常用路線/站牌群組", "Delete Favorite Route/Stop Group"));
                }else {
                    title.setText(Translation.translation(mLanguage,"請選擇常用路線/站牌群組", "Select Favorite Route/Stop Group"));
                }

                //add custom title
                builderSingle.setCustomTitle(customTitle);
                
                // show() both creates and displays the dialog; the reference is kept so the back
                // button and addToFavoriteStop can dismiss it.
                dialog = builderSingle.show();

                // The caller's dismiss listener is optional and is attached only when given.
                if (onDismissListener != null) {
                	dialog.setOnDismissListener(onDismissListener);
                }
                
    		} catch(Exception e){
                 	    		
    		}    	
    }
	
    AdapterView.OnItemClickListener lvClickAddFavoriteStop = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
	    	try {
		        // In delete mode a row click does nothing here.
		        if (!mDeleteGroup) {
		    		FavoriteStop.FavoriteStopFolderInfo fInfo = (FavoriteStop.FavoriteStopFolderInfo)adapter.getItem(position);
		            String folderName = fInfo.getFolder();
		            String s;
		            // Any language starting with "en", in any case, picks the English group name:
		            // "En_us" shows English, "Zh_tw" shows Chinese. The folder key passed on stays
		            // the same either way.
		            if (mLanguage.toLowerCase().startsWith("en")) {
		            	s = fInfo.getEnglish();
		            } else {
		            	s = fInfo.getChinese();
		            }
		            addToFavoriteStop(folderName, s);
		        }
	    	} catch (Exception e) {
	    		
	    	}
	    }
	};
	
    View.OnClickListener clickNewFolder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				EditText ed = (EditText)dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
             	String folderName = ed.getText().toString();
		        // An empty name focuses the text box and shows a toast without creating anything;
		        // a name of only spaces is not empty and is accepted.
		        if (folderName.isEmpty()) {
		        	ed.requestFocus();
		        	ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請在空格輸入群組名稱","Input group name in the text box"),
		        			Toast.LENGTH_SHORT).show();
		        } else {
		        	// Example: typing "Work" creates folder "Work" and then adds the stop to it,
		        	// using "Work" as both key and display name.
		        	FavoriteStop.addNewFolder(folderName);
		        	addToFavoriteStop(folderName, folderName);
		        }
			} catch (Exception e) {
				
			}
		}
	};   

    View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back button is only visible in delete mode, where no group is ever added.
			dialog.dismiss();
		}
	};     
	
	
    /**
     * folderName is the key the entry is saved under, and name is used only in the toast text. If
     * FavoriteStop.add throws, the exception is swallowed and the dialog stays open with no toast.
     */
    public void addToFavoriteStop(String folderName, String name) {
    	try {
    	    FavoriteStop.add(folderName, mStopIdRouteId, mStopLocationId);
    	    dialog.dismiss();
    	    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已將常用路線/站牌加入 " + name + " 群組","Add Favorite route/stop to group " + name),
    	  	      Toast.LENGTH_SHORT).show();   	
    	} catch (Exception e) {
    		
    	}
    	
    }	
     
}
