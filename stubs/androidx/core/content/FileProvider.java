// Stand-in for androidx.core's FileProvider (androidx.core is served only as an AAR): content Uris
// for the files below the app's storage root (RecordUtils.getBaseDirectory), which other apps read
// through the grant that a share intent carries.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.RecordUtils;

public class FileProvider extends ContentProvider {

    /** content://authority/path below the storage root. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = RecordUtils.getBaseDirectory(context);
        String path = file.getAbsolutePath();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Not below the storage root: " + path);
        }
        // Unlike androidx.core, which maps files through paths declared in XML meta-data, the Uri
        // path here is just the file's absolute path with the storage-root prefix cut off.
        return new Uri.Builder().scheme("content").authority(authority).path(path.substring(root.length())).build();
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        File root = new File(RecordUtils.getBaseDirectory(getContext()));
        try {
            File file = new File(root, uri.getPath()).getCanonicalFile();
            if (file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and files always open read-only, whereas androidx.core also
        // opens them for writing.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileOf(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx.core deletes the file and returns a count here; this stub throws instead.
        throw new UnsupportedOperationException("No external deletes");
    }
}
