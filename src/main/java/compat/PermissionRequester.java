/*
 * Passes the request on to the activity only from API 23 on; below that nothing is requested, so
 * no result with requestCode follows.
 */
package compat;

import android.app.Activity;
import android.os.Build;

/**
 * Asks for runtime permissions, which exist from API 23; older systems grant them at install.
 */
public class PermissionRequester {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
