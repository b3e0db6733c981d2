/*
 * Reads theme attribute values through a context, and applies the skin style named in the default
 * shared preferences to an activity, falling back to the default skin.
 */
package de.tordeza.main.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import de.tordeza.mobile.R;

public class Theme
{
	public static int getColor(Context context, int attribute)
	{
		// The one-element attribute array makes index 0 the requested attribute. It returns 0 when
		// the attribute is unset, and the TypedArray is recycled before returning.
		TypedArray typedArray = context.obtainStyledAttributes(new int[] { attribute });
		int color = typedArray.getColor(0, 0);
		typedArray.recycle();
		return color;
	}

	public static float getDimension(Context context, int attribute)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[] { attribute });
		float dimension = typedArray.getDimension(0, 0);
		typedArray.recycle();
		return dimension;
	}

	public static String getString(Context context, int attribute)
	{
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// Resolves references through to the final value. If that value is not a string,
		// typedValue.string is null and toString throws.
		theme.resolveAttribute(attribute, typedValue, true);
		return typedValue.string.toString();
	}

	public static int getInt(Context context, int attribute)
	{
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attribute, typedValue, true);
		// Returns the raw data word of the resolved value without checking its type.
		return typedValue.data;
	}

	public static void applyThemeSkin(Activity activity)
	{
		String CurrentThemeSkinName = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("CurrentThemeSkinName", "");
		// getIdentifier yields 0 when no style of that name exists in the app's package, which
		// selects the default skin.
		int themeIdentifier = activity.getResources().getIdentifier(CurrentThemeSkinName, "style", activity.getPackageName());
		if (themeIdentifier == 0)
			themeIdentifier = R.style.skins_default;
		activity.setTheme(themeIdentifier);
	}
}
