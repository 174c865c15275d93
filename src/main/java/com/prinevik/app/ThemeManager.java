package com.prinevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * ThemeManager
 *
 * Centralizes all theme-related logic with static methods and a state listener.
 * Reads/writes the persisted dark/light preference from SharedPreferences.
 * Provides color resolution based on the current theme mode.
 *
 * Usage
 * -----
 *     // read current theme
 *     boolean dark = ThemeManager.isDark(context);
 *
 *     // toggle theme
 *     ThemeManager.setDark(context, !dark);
 *
 *     // get a themed color
 *     int bg = ThemeManager.getColor(context, ThemeManager.ColorKey.BG);
 */
final class ThemeManager {

    /**
     * Renaming the file or key loses every stored theme choice.
     */
    private static final String PREFS_NAME = "prinevik_theme";
    private static final String KEY_MODE = "theme_mode";
    private static final String MODE_DARK = "dark";
    private static final String MODE_LIGHT = "light";

    /**
     * Callback interface for theme change notifications.
     */
    interface ThemeChangeListener {
        void onThemeChanged();
    }

    /**
     * Semantic color keys for the theme palette.
     */
    enum ColorKey {
        BG,         // main background
        CARD,       // card/surface background
        CARD2,      // secondary card background
        PRIMARY,    // primary button background
        TEXT,       // primary text color
        SUB,        // secondary/subdued text color
        LINE,       // divider/border color
        ACCENT,     // main orange brand
        ACCENT_AMBER, // amber accent
        SUCCESS,    // green success color
        ERROR       // red error color
    }

    /**
     * Holds one listener only, and setListener replaces it. Because the field is static, the
     * listener stays strongly reachable until it is replaced or set to null.
     */
    private static ThemeChangeListener listener;

    /**
     * Register a listener to be notified when the theme changes.
     */
    static void setListener(ThemeChangeListener l) {
        listener = l;
    }

    /**
     * Check if dark mode is currently active.
     */
    static boolean isDark(Context context) {
        // Dark is the default when nothing is stored. Any stored value other than "dark" reads as
        // light.
        return getPrefs(context).getString(KEY_MODE, MODE_DARK).equals(MODE_DARK);
    }

    /**
     * Set the theme mode. Notifies the listener if one is registered.
     */
    static void setDark(Context context, boolean dark) {
        // apply() updates the in-memory preferences at once, so isDark() called from the listener
        // already sees the new mode.
        getPrefs(context).edit()
            .putString(KEY_MODE, dark ? MODE_DARK : MODE_LIGHT)
            .apply();
        // Copies the listener to a local first, so a concurrent setListener(null) cannot cause a
        // null call.
        ThemeChangeListener l = listener;
        if (l != null) {
            l.onThemeChanged();
        }
    }

    /**
     * Get a color from the current theme palette.
     */
    static int getColor(Context context, ColorKey key) {
        // Reads preferences on every call. Callers needing many colors pay that cost each time.
        boolean dark = isDark(context);
        switch (key) {
            case BG:
                return dark ? 0xFF000000 : 0xFFF5F5F5;
            case CARD:
                return dark ? 0xFF0A0A0A : 0xFFFFFFFF;
            case CARD2:
                return dark ? 0xFF121212 : 0xFFEEEEEE;
            case PRIMARY:
                return dark ? 0xFF1C1C1C : 0xFFE8E8E8;
            case TEXT:
                return dark ? 0xFFFFFFFF : 0xFF1A1A1A;
            case SUB:
                return dark ? 0xFFA0A0A0 : 0xFF666666;
            case LINE:
                return dark ? 0xFF222222 : 0xFFD0D0D0;
            case ACCENT:
                return 0xFFFF6F2E; // orange — brand, always same
            case ACCENT_AMBER:
                return 0xFFFF9900; // amber, always same
            case SUCCESS:
                return dark ? 0xFF22A74C : 0xFF1A8A3A;
            case ERROR:
                return dark ? 0xFFDC3838 : 0xFFC62828;
            default:
                // Not reached for any current ColorKey. It returns fully transparent.
                return 0;
        }
    }

    /**
     * Get a semi-transparent overlay tint color with the given alpha (0-255).
     * Uses white overlay in dark mode, black overlay in light mode.
     */
    static int overlay(Context context, int alpha) {
        // The alpha is shifted into the top byte and must be 0-255. Example: alpha 0x40 in dark
        // mode gives 0x40FFFFFF.
        return (isDark(context) ? 0x00FFFFFF : 0x00000000) | (alpha << 24);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
