/*
 * Keeps flags and counters in one private SharedPreferences file and decides when the rate dialog
 * should appear. All state is static: init(Context) must run first to store the context, and the
 * private no-argument init then opens the preferences and one shared editor the first time any
 * accessor runs. triggerForRateDialog counts a played song and, once ten are counted, sets
 * show_rate_now. show_rate_done lets the dialog open only once until resetConditionForRateDialog
 * clears it. Every write is applied asynchronously through the shared editor.
 */
package britera.free_dowloads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PersistantStorage {


    private static final String STORAGE_NAME = "MUSIC APP";

    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    /**
     * Used only by the no-argument init, so init(Context) must be called before the first read or
     * write.
     */
    private static Context context;

    public static void init(Context application) {
        context = application;
    }

    /**
     * Each accessor calls this while settings is null; if init(Context) has not been called,
     * context is null and getSharedPreferences throws.
     */
    private static void init() {
        settings = context.getSharedPreferences(STORAGE_NAME, 0); // 0 - for private mode
        editor = settings.edit();
        editor.apply();
    }

    // Rate Dialog
    public static void triggerForRateDialog(Activity activity) {
        // The counter is raised before the check, so the call that reaches ten opens the dialog
        // itself. A missing counter reads -1, is clamped to 0 and stored as 1.
        incMusicCounter();

        if(isConditionForRateDone()) {
            addProperty("show_rate_now", true);
        }

        // show_rate_done is written before the dialog opens, so later calls stay quiet even though
        // show_rate_now remains true.
        if(getProperty("show_rate_now") && !getProperty("show_rate_done")) {
            addProperty("show_rate_done", true);
            RateDialogService.getInstance().showRateDialog(activity);
        }
    }

    // RATE DIALOG
    public static void resetConditionForRateDialog() {
        if (settings == null) {
            init();
        }

        // Zeroing the song counter means another ten songs are needed before show_rate_now can be
        // set again.
        editor.putInt("count_song_for_rate_dialog", 0);

        // Counts resets; a missing key reads -1 and is clamped, so the first reset stores 1.
        int count = getPropertyInt("amount_of_rate_dialogs");
        if(count < 0) {
            count = 0;
        }
        editor.putInt("amount_of_rate_dialogs", ++count);

        editor.putBoolean("show_rate_now", false);

        // show_rate_done is cleared only for the first two resets. On the third, count becomes 3,
        // the flag keeps its value, and the dialog stays closed unless another caller changes that
        // flag.
        if(count < 3) {
           editor.putBoolean("show_rate_done", false);
        }

        editor.apply();
    }

    public static void incMusicCounter() {

        if (settings == null) {
            init();
        }

        int count = getPropertyInt("count_song_for_rate_dialog");
        if(count < 0) {
            count = 0;
        }

        editor.putInt("count_song_for_rate_dialog", ++count);
        editor.apply();
    }

    public static boolean isConditionForRateDone() {
        if (settings == null) {
            init();
        }

        // A missing counter reads -1 and never meets the threshold of ten.
        return settings.getInt("count_song_for_rate_dialog", -1) >= 10;
    }

    // MAIN METHODS OF THE SHARED PREFERENCES
    public static void addProperty(String key, boolean value) {
        if (settings == null) {
            init();
        }

        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void addProperty(String key, Long value) {
        if (settings == null) {
            init();
        }

        editor.putLong(key, value);
        editor.apply();
    }

    public static void addProperty(String key, String value) {
        if (settings == null) {
            init();
        }

        editor.putString(key, value);
        editor.apply();
    }

    public static void addProperty(String key, int value) {
        if (settings == null) {
            init();
        }

        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * The getters return defaults for missing keys: false, 0, null and -1.
     */
    public static boolean getProperty(String key) {
        if (settings == null) {
            init();
        }
        Log.d("FIRST", ""+settings.getBoolean(key, false));

        return settings.getBoolean(key, false);
    }

    public static Long getPropertyLong(String key) {
        if (settings == null) {
            init();
        }
        Log.d("FIRST", ""+settings.getLong(key, 0));

        return settings.getLong(key, 0);
    }

    public static String getPropertyString(String key) {
        if (settings == null) {
            init();
        }

        return settings.getString(key, null);
    }

    public static int getPropertyInt(String key) {
        if (settings == null) {
            init();
        }

        // The default of -1 lets callers tell a missing key apart from a stored 0, as the counter
        // methods do.
        return settings.getInt(key, -1);
    }

    public static void deleteProperty(String key) {
        if (settings == null) {
            init();
        }

        editor.remove(key);
        editor.apply();
    }
}
