/*
 * Keeps the app's text font choice in static state. The name arrays and the font path array are
 * parallel and indexed by fontIndex, and fontList caches one Typeface per path. init must run
 * first because it sets mContext and allocates fontList; until then the setFont methods do
 * nothing. The chosen path is saved through RecentFont and matched back to an index on the next
 * init.
 */
package com.calretro.busquerysystem;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import com.calretro.busquerysystem.recentinfo.RecentFont;

public class FontFace {
	
	public static Context mContext;
	
	public static String [] fontName = {
		"預設", "JosefinSans一般", "Colabrate細體", "Alegreya一般", "Caviar一般", "NimbusRomNo9L一般", "Sansation一般",
	};

	public static String [] fontNameEn = {
		"Defafult", "JosefinSans Regular", "Colabrate Thin", "Alegreya Regular", "Caviar", "NimbusRomNo9","Sansation-Regular",
	};
	
    public static String[] textViewFont = {
    	"default",
        "fonts/sansregular.ttf",
        "fonts/ColabThi.otf",
        "fonts/Alegreya-Regular.otf",
        "fonts/CaviarDreams.ttf",
        "fonts/NimbusRomNo9L-Reg.otf",
        "fonts/Sansation-Regular.ttf",
    };
    
    public static Typeface systemDefaultFont = null;
    
    public static boolean bFirstTime = true;
    public static int fontIndex = 0;
    
    /**
     * Slot 0 holds Typeface.DEFAULT; the other slots stay null until a setFont call loads them
     * from assets and caches them.
     */
    public static Typeface[] fontList = null;

    public static Typeface fontAller = null;
    
    public static void init(Context context, String language){
    	int i;
    	fontList = new Typeface[textViewFont.length];
    	// only the default font is preloaded; the others are loaded on first use
    	for (i=0;i<fontList.length;i++)
    	{
    		if (i == 0)
    			fontList[i] = Typeface.DEFAULT;
    		else
    			fontList[i] = null;
    	}
    	
    	fontAller = Typeface.createFromAsset(context.getAssets(), "fonts/Aller_Rg.ttf");
    	
    	mContext = context;
    	
    	if (language.toLowerCase().contains("en"))
    		fontIndex = 0;
    	else
    		fontIndex = 0;
    	
        String fontFile = RecentFont.readRecentLanguage();
        
        // A saved path that is not in textViewFont leaves the index at 0.
        if (fontFile != null){
        	for (i=0;i<textViewFont.length;i++)
        	{
        		if (textViewFont[i].equals(fontFile)){
        			fontIndex = i;
        			break;
        		}
        	}
        }
    }

    
    public static String getCurrentFont(String language){
    	String mFontName = "";
    	try {
			// Only "en", in any case, picks the English names; an out-of-range index is caught and
			// gives an empty string.
			if (language.toLowerCase().equals("en")){
				mFontName = fontNameEn[fontIndex];
			} else {
				mFontName = fontName[fontIndex];
			}
    	} catch (Exception e){}
    	
    	return mFontName;
    }
    
    /**
     * Advances and wraps: index 6 becomes 7, which equals the length, so it resets to 0. The new
     * path is saved before the name is returned; null is returned if anything throws.
     */
    public static String getNextFont(String language){
    	String mFontName = null;
    	try {
    		fontIndex ++;
    		
    		if (fontIndex >=  textViewFont.length)
    			fontIndex = 0;
    		
    		RecentFont.writeRecentLanguage(textViewFont[fontIndex]);
    		
			if (language.toLowerCase().equals("en")){
				mFontName = fontNameEn[fontIndex];
			} else {
				mFontName = fontName[fontIndex];
			}
    	} catch (Exception e){}
    	return mFontName;
    }
	
    public static void setFont(String language, Context context, TextView tv){
    	try {
	    	if (fontList != null)
	    	{
	    		// Loaded through mContext, not the context argument, and cached so later calls
	    		// reuse it.
	    		if (fontList[fontIndex] == null){
	    			fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(),textViewFont[fontIndex]);
	    		}
	    		if (fontList[fontIndex] != null)
	    			tv.setTypeface(fontList[fontIndex]);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public static void setFont(String language, Context context, EditText tv){
        try {
            if (fontList != null)
            {
                if (fontList[fontIndex] == null){
                    fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(),textViewFont[fontIndex]);
                }
                if (fontList[fontIndex] != null)
                    tv.setTypeface(fontList[fontIndex]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The fontIndex parameter shadows the field, so this applies a given font without changing or
     * saving the current choice; an out-of-range index is caught and printed.
     */
    public static void setFont(Context context, TextView tv, int fontIndex){
    	try {
	    	if (fontList != null)
	    	{
	    		if (fontList[fontIndex] == null){
	    			fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(),textViewFont[fontIndex]);
	    		}
	    		if (fontList[fontIndex] != null)
	    			tv.setTypeface(fontList[fontIndex]);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    }
    
    
    /**
     * Applies Aller only when the language contains "en"; otherwise the view's typeface is left as
     * it is.
     */
    public static void setFontAller(String language, Context context, TextView tv){
    	
    	try {
    		if (language.toLowerCase().contains("en")){
    			if (fontAller != null)
    				tv.setTypeface(fontAller);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static int EstimateTimeFontIndex = 4;
}
