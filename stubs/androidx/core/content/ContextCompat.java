// Stand-in for androidx.core's ContextCompat (androidx.core is served only as an AAR): the one
// member that the app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /**
     * Skips androidx.core's null check on permission, and its special handling of notification
     * permission on older releases; the call goes straight to Context.checkPermission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
