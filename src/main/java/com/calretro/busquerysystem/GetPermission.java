/*
 * Checks Android runtime permissions and asks for any that are not granted. Location and storage
 * go through the system permission request. Drawing over other apps goes through a notice dialog
 * that opens the system settings page. Outcomes reach the calling Activity through its own
 * callbacks with the request codes held here, not through these methods, so a true return only
 * means nothing is pending.
 */
package com.calretro.busquerysystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

public class GetPermission {



    private final int PERMISSIONS_REQUEST_CODE_WAKEUP = 102;
    /**
     * Request codes the Activity matches in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CODE_LOCATION = 101;
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 105;

    /**
     * Held as fields so the button listener, which runs after the method has returned, can dismiss
     * the dialog and reach the same Activity and Context.
     */
    private Dialog dialogConfirm;
    private Context mContext;
    private Activity mActivity;
    /*
    * Check fine location permission and request it if it is not granted.
    *    Parameter: context and Activity
    *    Return:  true if the permission is granted (or the check failed), otherwise false
    *    Remark:  the Activity receives the result in onRequestPermissionsResult
    *             with request code PERMISSIONS_REQUEST_CODE_LOCATION
    * */
    public boolean checkPermission(Context context, Activity activity){
        // When the permission is not granted, the request starts and false is returned at once;
        // the answer arrives later. An exception returns true, so the caller goes ahead.
        boolean bRet = false;
        try {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_LOCATION);
            } else bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns nothing; the outcome arrives through onRequestPermissionsResult with
     * PERMISSIONS_REQUEST_WRITE_STORAGE.
     */
    public void requestWriteExternalStorage(Context context, Activity activity) {
        try {
            String Permissions[] = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, Permissions, PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        } catch (Exception exp) {}
    }

    /**
     * Below Android 6.0 overlays need no runtime grant, so true is returned. Otherwise, when
     * drawing over apps is not allowed, the overlay settings screen for this package opens and
     * false is returned; the result comes back in onActivityResult with requestCode.
     */
    public boolean requestDisplayOverOthersPermission(Activity activity, Context context, int requestCode)
    {
        try {
            //Android 6.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ShowEventAndMotcSourceType.getPackageName()));
                    activity.startActivityForResult(intent, requestCode);
                    return false;
                }
            }
        } catch (Exception exp) {
        }
        return true;
    }

    /**
     * Shows a notice before going to settings; its button dismisses it and calls
     * requestDisplayOverOthersPermission. Returns false while the dialog is shown, and true when
     * the permission is held, below Android 6.0, or on any exception.
     */
    public boolean showDisplayOverOtherAppAlertMessage(Context contextIn, Activity activityIn, String mLanguage, final int requestCode) {
        try {
            boolean bRet = true;
            mContext = contextIn;
            mActivity = activityIn;
            //Android 6.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(mContext)) {
                    String msgTw = "請開啟允許顯示在其它應用程式上層權限 否則無法使用本功能 開啟後請再重新執行APP即可使用";
                    String msgEn = "Please turn on the permission to display over other Apps. "
                            +"Otherwise the function will not work. After turn on permission, please restart this App.";

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater = activityIn.getLayoutInflater();

                    // Not cancelable, so the button is the only way out, and it always leads to
                    // the settings request.
                    builderSingle.setCancelable(false);
                    builderSingle.create();


                    View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
                    builderSingle.setView(dialogView);

                    TextView tvAdaptorConfirmText = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);

                    tvAdaptorConfirmText.setText(Translation.translation(mLanguage, msgTw, msgEn));
                    final CheckBox cb  = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
                    cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
                    cb.setVisibility(View.GONE);

                    final Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
                    btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));

                    btn.setTag(cb);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Button button =(Button)v;
                            CheckBox checkBox = (CheckBox)button.getTag();
                            dialogConfirm.dismiss();

                            GetPermission.this.requestDisplayOverOthersPermission(mActivity, mContext, requestCode);
                        }
                    });




                    View customTitle = activityIn.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
                    TextView tvTitle = (TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
                    tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
                    builderSingle.setCustomTitle(customTitle);


                    // show() returns the dialog, which is stored so the listener can dismiss it.
                    dialogConfirm = builderSingle.show();

                    bRet = false;
                }
            }
            return bRet;
        } catch (Exception exp) {
            return true;
        }
    }
}
