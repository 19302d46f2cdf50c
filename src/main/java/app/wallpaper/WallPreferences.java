/*
 * Saves two boolean wallpaper settings under separate keys in one private preferences file, while
 * six static flags stay in memory only.
 */
package app.wallpaper;

import android.content.Context;

public class WallPreferences {
    /**
     * Each flag starts false when the class loads and is lost when the process ends.
     */
    public static boolean primaryFlag = false;
    public static boolean secondaryFlag = false;
    public static boolean tertiaryFlag = false;
    public static boolean quaternaryFlag = false;
    public static boolean quinaryFlag = false;
    public static boolean senaryFlag = false;
    public static void setFlickerUpdate(Context context, boolean isFlicker){
        // commit() blocks until the value is written to disk.
        context.getSharedPreferences("common_app_wall_preference", Context.MODE_PRIVATE).edit().putBoolean("Is_Flicker_Update_2", isFlicker).commit();
    }

    /**
     * Uses the same file as setFlickerUpdate but its own key, and also writes synchronously with
     * commit().
     */
    public static void setShowCornerIconUpdate(Context context, boolean isShow){
        context.getSharedPreferences("common_app_wall_preference", Context.MODE_PRIVATE).edit().putBoolean("Show_Corner_Icon_Update_2", isShow).commit();
    }
}
