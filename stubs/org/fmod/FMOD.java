// Stand-in for the FMOD audio engine's Java side: the app's effects run in JNIInterface, so this
// only keeps the context between init and close.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
