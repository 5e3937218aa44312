package com.calretro.busquerysystem;

import android.content.Context;
import android.widget.Toast;

/**
 * The one place the app makes its toasts; callers show the result.
 */
public class ToastCompat {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
