/*
 * Maps an arrival-time value to display styling: a background color, a background drawable, or a
 * triangle pointer drawable. Each is chosen from the same bands: negative, 0 to 29, 30 to 119, and
 * 120 and up. The color and background methods give -98 a case of its own. The drawable methods
 * look resources up through the given Activity and swallow exceptions, returning null.
 * showArrivalTimeTextCircle formats the time through ShowDetailInfo and splits a number-and-unit
 * result across two TextViews.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrivalTimeColor {
	

	
	/**
	 * The -98 values and values of 120 and up get the darkest color, 30 to 119 a second dark red,
	 * and -9999 to -1 gray. Everything else gets orange, which covers 0 to 29 and any value below
	 * -9999. For example, 45 passes the >= 30 test and is under 120.
	 */
	public static int getArrivalTimeBackgroundColor(int iArrivalTime)
	{
		int retColor;
		
		
		// This test must come before the negative range, or -98 would be shown gray.
		if( iArrivalTime == -98)
		{
			retColor = Color.parseColor("#32001f"); 		//暗紅色
		}			
		else if( iArrivalTime < 0 && iArrivalTime >= -9999)
		{
			retColor = Color.parseColor("#aaaaaa"); 		//灰色
		}
		else if( iArrivalTime >= 30 && iArrivalTime >= -9999)
		{
			if( iArrivalTime < 120)
				retColor = Color.parseColor("#62222f");	//暗紅色
			else
				retColor = Color.parseColor("#32001f");	//暗紅色		
		}			
		else
		{	
			retColor = Color.parseColor("#f27d0c"); 		//橘色
		}	
					
		return(retColor);	   		 		    			    		
	}	
	

	
	/**
	 * Uses the same bands as getArrivalTimeBackgroundColor but has no -9999 lower bound, so every
	 * negative value except -98 gets the gray drawable.
	 */
	static public Drawable getArrivalTimeBackgroundDrawable2(Activity activity, int iArrivalTime)
	{
		Drawable retColor;
		
		
		if( iArrivalTime == -98)
		{
			retColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
		}			
		else if( iArrivalTime < 0)
		{
			retColor = activity.getResources().getDrawable(R.drawable.arrivaltimebggray);
		}	
		else if( iArrivalTime < 30)
		{
			retColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgorange);
		}			
		else if( iArrivalTime < 120)
		{
			retColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgdarker);
		}
		else
		{
			retColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
		}
		
		return(retColor);
	}	
	
	/**
	 * drawableIds is indexed by band: 0 for -9999..-1, 1 for 0..29 and below -9999, 2 for 30..119,
	 * and 3 for -98 and 120 and up. An array too short for the chosen index throws inside the try,
	 * so null is returned.
	 */
	static public Drawable getArrivalTimeBackgroundDrawable(Activity activity, int iArrivalTime, Integer[] drawableIds)
	{
		Drawable retColor = null;	
		
		if( drawableIds == null) return(null);
		
		try
		{
			if( iArrivalTime == -98)
				retColor = activity.getResources().getDrawable(drawableIds[3]);
			else if( iArrivalTime < 0 && iArrivalTime >= -9999)
				retColor = activity.getResources().getDrawable(drawableIds[0]);
			else if( iArrivalTime >= 30 && iArrivalTime >= -9999)
			{
				if( iArrivalTime < 120)
					retColor = activity.getResources().getDrawable(drawableIds[2]);
				else
					retColor = activity.getResources().getDrawable(drawableIds[3]);
			}			
			else
				retColor = activity.getResources().getDrawable(drawableIds[1]);
		}
		catch( Exception ex)
		{
			
		}	
	
		return(retColor);
	}	
	
	/**
	 * Returns the drawable whose id matches type 0, 1 or 2. Any other type, or a null id for that
	 * type, yields null. Callers here pass null for type 0, so type 0 gives null.
	 */
	public static Drawable getTriangleDrawable(Activity activity, int type, Integer drawableType0, Integer drawableType1, Integer drawableType2)
	{
		try
		{
			if( type == 1 && drawableType1 != null)
			{
				return( activity.getResources().getDrawable(drawableType1));
			}
			if( type == 2 && drawableType2 != null)
			{
				return( activity.getResources().getDrawable(drawableType2));
			}		
			if( type == 0 && drawableType0 != null)
			{
				return( activity.getResources().getDrawable(drawableType0));
			}					
		}
		catch(Exception ex)
		{
				
		}
		return(null);
	}
	
	/**
	 * pointerType holds one type per band, indexed like the background drawables, except that -98
	 * falls into index 0 with the other negatives. For example, 50 with pointerType[2] == 1 gives
	 * the darker triangle, while type 2 gives the plain triangle in any band. A null or short
	 * array ends in the catch.
	 */
	static public Drawable getArrivalTimePointerBackgroundDrawable(Activity activity, int iArrivalTime, Integer[] pointerType)
	{
		Drawable retColor = null;	

		
		try
		{
			// Android 5.0 and older use the alternative triangle drawables
			if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
			{
				if( iArrivalTime < 0)
				{
					retColor = getTriangleDrawable(activity, pointerType[0], null, R.drawable.trianglegray2, R.drawable.triangle2);							
				}	
				else if( iArrivalTime < 30)
				{
					retColor = getTriangleDrawable(activity, pointerType[1], null, R.drawable.triangleorange2, R.drawable.triangle2);					
				}			
				else if( iArrivalTime < 120)
				{
					retColor = getTriangleDrawable(activity, pointerType[2], null, R.drawable.triangledarker2, R.drawable.triangle2);
				}
				else
				{
					retColor = getTriangleDrawable(activity, pointerType[3], null, R.drawable.triangleblack2, R.drawable.triangle2);
				}					
			}
			else
			{
				if( iArrivalTime < 0)
				{
					retColor = getTriangleDrawable(activity, pointerType[0], null, R.drawable.trianglegray, R.drawable.triangle);							
				}	
				else if( iArrivalTime < 30)
				{
					retColor = getTriangleDrawable(activity, pointerType[1], null, R.drawable.triangleorange, R.drawable.triangle);					
				}			
				else if( iArrivalTime < 120)
				{
					retColor = getTriangleDrawable(activity, pointerType[2], null, R.drawable.triangledarker, R.drawable.triangle);
				}
				else
				{
					retColor = getTriangleDrawable(activity, pointerType[3], null, R.drawable.triangleblack, R.drawable.triangle);
				}		
			}
		}
		catch( Exception ex)
		{
				
		}
		
		return(retColor);		
		
	}	
	

	
	/**
	 * digitFontSize is a dimension resource id, converted to pixels before use. tvSub is made
	 * visible only on a match and is never hidden here.
	 */
	public static void showArrivalTimeTextCircle(Context mContext, TextView tvMain, TextView tvSub, int iArrivalTime, String sStopComment, int digitFontSize, String sArrivalTime[])
	{
		String displayTime;
    	try
    	{    
    		displayTime = ShowDetailInfo.convertEstimateTimeCircle(iArrivalTime, sStopComment, sArrivalTime);        	

    		// find takes the first number followed by a unit anywhere in the text, so 12min puts
    		// 12 in tvMain and min in tvSub.
    		String regular ="(\\d+)(分|秒|min|sec)";
            Pattern pat = Pattern.compile(regular);
            Matcher mat = pat.matcher(displayTime);
            
            if(mat.find())
            {
         	   String time = mat.group(1);
         	   String unit = mat.group(2);
         	   tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(digitFontSize));  
         	   tvSub.setVisibility(TextView.VISIBLE);
         	   tvMain.setText(time);
         	   tvSub.setText(unit);
            }
            else
            {
         	   tvMain.setText(displayTime);
            }  
    	}
    	catch(Exception ex)
    	{
    		
    	}
	}		
		
}
