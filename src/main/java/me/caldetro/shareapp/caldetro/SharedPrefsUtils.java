package me.caldetro.shareapp.caldetro;

import android.content.SharedPreferences;

/**
 * The app's onboarding flags.
 */
public class SharedPrefsUtils {
    /** The preferences file that MainActivity and the page's bridge share. */
    public static final String PREFS_NAME = "shared_prefs_caldetro_share_app_android";
    private static final String KEY_ONBOARDED = "onboarded";
    private static final String KEY_MODAL_SHOWN = "modal_shown";

    private final SharedPreferences prefs;

    public SharedPrefsUtils(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isOnboarded() {
        return prefs.getBoolean(KEY_ONBOARDED, false);
    }

    public void setOnboarded() {
        prefs.edit().putBoolean(KEY_ONBOARDED, true).apply();
    }

    /**
     * True the first time it is asked after onboarding, false after that.
     */
    public boolean showModal() {
        if (!isOnboarded() || prefs.getBoolean(KEY_MODAL_SHOWN, false)) {
            return false;
        }
        prefs.edit().putBoolean(KEY_MODAL_SHOWN, true).apply();
        return true;
    }

    public void clearOnboardingFlags() {
        prefs.edit().remove(KEY_ONBOARDED).remove(KEY_MODAL_SHOWN).apply();
    }
}
