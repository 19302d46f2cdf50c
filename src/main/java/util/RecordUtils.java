/*
 * Static helpers that hold no state and need at most a Context. Paths are handled as strings and
 * become Files or content URIs only at the end; getFileUri relies on a FileProvider registered
 * under the package name plus ".fileprovider".
 */
package util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File and text helpers shared by the record, save and history screens.
 */
public class RecordUtils {

	/**
	 * The app's storage root, ending in "/". Saving and listing both build their folders on it.
	 */
	public static String getBaseDirectory(Context context) {
		// getExternalFilesDir returns null when shared storage is unavailable; internal storage is
		// used then.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Seconds as a clock, for example 65 gives "01:05" and 3725 gives "1:02:05".
	 */
	public static String formatTime(int seconds) {
		// For 3725 s, hours is 1, minutes is 62 % 60 = 2, and seconds % 60 is 5.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
	}

	/**
	 * Units of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1f KB", bytes / 1024f);
		}
		return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
	}

	/**
	 * The index in list of the given value, or -1.
	 */
	public static int indexOf(List<Integer> list, int value) {
		for (int i = 0; i < list.size(); i++) {
			// Comparing an Integer element with an int unboxes it, so values compare by number; a
			// null element throws NullPointerException.
			if (list.get(i) == value) {
				return i;
			}
		}
		return -1;
	}

	public static void scanFile(Context context, String path) {
		// With null MIME types and a null callback, the type is guessed from the file and the
		// caller is not told when the scan ends.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static Uri getFileUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/**
	 * Creates dir when missing and returns a path there named prefix + time + ext, with a number
	 * added when a file of that name exists already.
	 */
	public static String createFilePath(String dir, String prefix, String ext) {
		File folder = new File(dir);
		folder.mkdirs();
		// Names have one-second resolution, so two calls within the same second give the same
		// name; the loop below then adds _1, _2 and so on.
		String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, name + ext);
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + "_" + i + ext);
		}
		return file.getAbsolutePath();
	}
}
