/*
 * Reads and writes two settings in a private shared-preferences file: a browse directory path and
 * a flag for prompting to rate. Each getter and setter opens the file itself, so callers need only
 * a Context and no particular call order.
 */
package com.torridex.voicechanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * All values live in the private "basic_preference" file.
 */
public class BasicPreferences
{
    public static String getBrowseDirectory(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE);
		String name = "Browse_Directory";
		String defaultValue = "/";
		// On Android 7.0 (API 24) and later a separate key is used, so a path saved under the
		// older key is not read there. The default also changes: it becomes the external storage
		// root when storage is mounted, and otherwise stays "/".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			name = "Browse_Directory_7O";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File sdCardDir = Environment.getExternalStorageDirectory();
				defaultValue = sdCardDir.getAbsolutePath();
			}
		}
		return settings.getString(name, defaultValue);
    }
    
    public static void setBrowseDirectory(Context context, String strValue)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE);
		String name = "Browse_Directory";
		// The key must be chosen exactly as in the getter, or a stored value would never be read
		// back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			name = "Browse_Directory_7O";
		}
		// commit() writes synchronously and returns a success flag, which is ignored here.
		settings.edit().putString(name, strValue).commit();
    }

    public static boolean getPromptRate(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE);
		String name = "Prompt_Rate";
		return settings.getBoolean(name, true);
    }

    public static void setPromptRate(Context context, boolean bPrompt)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", Context.MODE_PRIVATE);
		String name = "Prompt_Rate";
		settings.edit().putBoolean(name, bPrompt).commit();
    }
}
