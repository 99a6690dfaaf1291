/*
 * Loads each of the three Lato typefaces from the app assets on its first request and caches it in
 * a static field, so later calls return the same Typeface and the Context is used only for that
 * first load.
 */
package fr.bramerel.zebra.utils;

import android.content.Context;
import android.graphics.Typeface;

public class APFonts
{
	private static Typeface LatoBold;
	private static Typeface LatoRegular;
	private static Typeface LatoItalic;
	
	public static Typeface getLatoBold(Context context)
	{
		if (LatoBold == null)
		{
			LatoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
		}
		
		return LatoBold;
	}
	
	public static Typeface getLatoItalic(Context context)
	{
		if (LatoItalic == null)
		{
			LatoItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.ttf");
		}
		
		return LatoItalic;
	}
	
	public static Typeface getLatoRegular(Context context)
	{
		if (LatoRegular == null)
		{
			LatoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
		}
		
		return LatoRegular;
	}
}
