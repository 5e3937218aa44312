/*
 * Shows notice dialogs that carry a "never show again" checkbox. The device-permission variant
 * also opens a permission screen after the user confirms. Both methods inflate the same confirm
 * layout and custom title, store the shown dialog in the static dialogXiaoMi so the button
 * listener can dismiss it, and save a checked box by writing "1" to a recent-info store.
 * showArrivalServiceAlertMessage shows nothing once its store returns any non-null value.
 * showArrivalServiceAlertXiaoMiHint reads no flag itself, so the caller decides whether to show
 * it.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemtch.R;

public class ServiceAlertDialog 
{
	/**
	 * Holds whichever dialog either method showed last. Each button listener dismisses through
	 * this shared field.
	 */
	public static AlertDialog dialogXiaoMi;
	public static Context context;
	
	/**
	 * Tries two permission-editor activity class names under the same intent action, in turn. If
	 * neither starts, it falls back to the standard app-details settings page for this package.
	 */
	private static void onDisplayPopupPermission(Context mContext)
	{
		try 
		{ 
			Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");       	    
			localIntent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity"); 
			localIntent.putExtra("extra_pkgname", mContext.getPackageName());           
			mContext.startActivity(localIntent); 
		} 
		catch (Exception e) 
		{ 
			try 
			{ 
				Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");    
				localIntent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");  
				localIntent.putExtra("extra_pkgname", mContext.getPackageName());  
				mContext.startActivity(localIntent); 
			} 
			catch (Exception eSub) 
			{ 
		    	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);                
		    	Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);                   
		    	intent.setData(uri);                
		    	mContext.startActivity(intent); 
			} 
		} 
	}
	
	public static void showArrivalServiceAlertXiaoMiHint(final Activity activity, final Context mContext, final String mLanguage,String msgTw, String msgEn)
	{				
		try
		{
			// Stored statically as the application context so the Activity is not kept alive.
			context=mContext.getApplicationContext();
							
	        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
	        LayoutInflater inflater = activity.getLayoutInflater();
	        builderSingle.setCancelable(false);
	        builderSingle.create();
	        
	        View dialogView=inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builderSingle.setView(dialogView);		
				
			TextView textView=(TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
			textView.setText(Translation.translation(mLanguage, msgTw, msgEn));    			
			
			CheckBox cb=(CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
			
			cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
			
			Button btn=(Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
			btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			
			// The checkbox is stored as the button's tag, so the listener can reach it from the
			// clicked view.
			btn.setTag(cb);
			btn.setOnClickListener(
			new View.OnClickListener() 
			{ 
			    @Override 
			    public void onClick (View arg0) 
			    {
			    	Button btn=(Button)arg0;
			    	CheckBox cb=(CheckBox)btn.getTag();
					
			    	// The flag is saved only when the box is checked. Otherwise the caller may
			    	// show the hint again.
			    	if(cb.isChecked()) RecentXiaoMiServiceAlert.writeRecentLanguage("1");

			    	// The dialog is dismissed before the permission screen opens, using the
			    	// caller's context captured by the listener.
			    	dialogXiaoMi.dismiss(); 
			    	onDisplayPopupPermission(mContext);
			    }
			} ); 
						
			View customTitle=activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle=(TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage,"注意","Notice"));			
			
			builderSingle.setCustomTitle(customTitle);
						
			// show() builds and displays the dialog. The field is assigned here, and the listener
			// reads it only later, on a click.
			dialogXiaoMi=builderSingle.show();
		}
		catch(Exception ex)
		{
		}
	}
	
	public static void showArrivalServiceAlertMessage(final Activity activity, final Context mContext, final String mLanguage,String msgTw, String msgEn)
	{				
		try
		{						
			// Any stored value, not only "1", stops this notice from appearing again.
			String noteMsg=RecentArrivalServiceAlert.readRecentLanguage();

			if(noteMsg==null)
			{
		        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
		        LayoutInflater inflater = activity.getLayoutInflater();
		        builderSingle.setCancelable(false);
		        builderSingle.create();
		        
		        View dialogView=inflater.inflate(R.layout.adaptor_confirmdialog, null);
				builderSingle.setView(dialogView);		
					
				TextView textView=(TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
				textView.setText(Translation.translation(mLanguage, msgTw, msgEn));    			
				
				CheckBox cb=(CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
				
				cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
				
				Button btn=(Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
				btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
				
				btn.setTag(cb);
				btn.setOnClickListener(
				new View.OnClickListener() 
				{ 
				    @Override 
				    public void onClick (View arg0) 
				    {
				    	Button btn=(Button)arg0;
				    	CheckBox cb=(CheckBox)btn.getTag();
						
				    	if(cb.isChecked()) RecentArrivalServiceAlert.writeRecentLanguage("1");

				    	// Dismisses through the shared static field, which this method also sets.
				    	dialogXiaoMi.dismiss(); 
				    }
				} ); 
							
				View customTitle=activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
				TextView tvTitle=(TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage,"注意","Notice"));			
				
				builderSingle.setCustomTitle(customTitle);
							
				dialogXiaoMi=builderSingle.show();
			}
		}
		catch(Exception ex)
		{
		}
	}
}
