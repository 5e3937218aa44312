package com.calretro.busquerysystem;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

/**
 * Xiaomi (MIUI) asks the user to allow floating windows per app; the arrival alert needs it.
 */
public class MIUIUtils {

	/**
	 * True when the system-alert-window operation is allowed for this app.
	 */
	public static boolean isFloatWindowOptionAllowed(Context context) {
		// App ops came with API 19; before it the window is always allowed.
		if (Build.VERSION.SDK_INT < 19)
			return true;
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
				context.getApplicationInfo().uid, context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}
}
