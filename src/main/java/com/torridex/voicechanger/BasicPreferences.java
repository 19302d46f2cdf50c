package com.torridex.voicechanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * All values live in the "basic_preference" file, opened with mode 0 (private).
 */
public class BasicPreferences
{
    public static String getBrowseDirectory(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", 0);
		String name = "Browse_Directory";
		String defaultValue = "/";
		int code = Build.VERSION.SDK_INT;
		// On API 24 and up a separate key is used, so a value saved under the old key is ignored.
		// The default becomes the external storage root when it is mounted, and "/" otherwise.
		if (code >= 24)
		{
			name = "Browse_Directory_7O";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File sdCardDir = Environment.getExternalStorageDirectory();
				defaultValue = sdCardDir.getAbsolutePath();
			}
		}
		String strDirectory = settings.getString(name, defaultValue);
		return strDirectory;
    }
    
    public static void setBrowseDirectory(Context context, String strValue)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", 0);
		String name = "Browse_Directory";
		// The key choice must match getBrowseDirectory, or the stored value is never read back.
		if (Build.VERSION.SDK_INT >= 24)
		{
			name = "Browse_Directory_7O";
		}
		// commit writes synchronously; its success result is not checked.
		settings.edit().putString(name, strValue).commit();
    }

    public static boolean getPromptRate(Context context)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", 0);
		String name = "Prompt_Rate";
		return settings.getBoolean(name, true);
    }

    public static void setPromptRate(Context context, boolean bPrompt)
    {
    	SharedPreferences settings = context.getSharedPreferences("basic_preference", 0);
		String name = "Prompt_Rate";
		settings.edit().putBoolean(name, bPrompt).commit();
    }
}
