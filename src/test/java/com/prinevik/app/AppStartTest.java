/*
 * Launches MainActivity under Robolectric and checks start-up behaviour. The splash theme and
 * tagline must give way to the home page, back presses must walk back through the visited pages
 * before finishing, and the theme toggle must recolour the bar. The theme test then destroys and
 * relaunches the activity to show the choice is kept outside the activity.
 */
package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.prinevik.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchShowsSplashThenMainScreen() throws Exception {
        // The launch runs while StandInServer is held. The release is in finally, so a launch that
        // throws still releases it before the next test.
        StandInServer.hold();
        MainActivity activity;
        try {
            activity = AppHarness.launch().get();
        } finally {
            StandInServer.release();
        }
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // The manifest theme must be the splash theme, and the tagline check below shows that
        // splash content is drawn at launch.
        assertEquals(R.style.Theme_PrineVik_Splash, info.getThemeResource());
        View root = activity.findViewById(android.R.id.content);
        assertTrue(AppHarness.visibleTexts(root).contains(activity.getString(R.string.splash_tagline)));

        // waitFor polls until the tagline is gone, so the page checks run only after the splash
        // has closed.
        AppHarness.waitFor("splash to close", () -> !AppHarness.visibleTexts(root).contains(activity.getString(R.string.splash_tagline)));
        assertEquals(MainActivity.PAGE_HOME, activity.getCurrentPage());
        assertTrue(AppHarness.visibleTexts(root).contains("Beranda"));
        assertEquals(ThemeManager.getColor(activity, ThemeManager.ColorKey.BG),
                ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void backReturnsToTheRememberedPageAndLeavesFromTheFirst() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        View root = activity.findViewById(android.R.id.content);
        // Visiting mix then sites gives the history home, mix, sites. Each back press pops one
        // page until home, where the next press finishes the activity.
        root.findViewWithTag("nav_mix").performClick();
        root.findViewWithTag("nav_sites").performClick();
        activity.onBackPressed();
        assertEquals(MainActivity.PAGE_MIX, activity.getCurrentPage());
        activity.onBackPressed();
        assertEquals(MainActivity.PAGE_HOME, activity.getCurrentPage());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeToggleRecoloursAndSurvivesRestart() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        assertTrue(ThemeManager.isDark(activity));
        View toggle = activity.findViewById(android.R.id.content).findViewWithTag("theme_toggle");
        // The toggle's parent is the bar whose ColorDrawable colour is compared before and after
        // the click.
        int darkBar = ((ColorDrawable) ((View) toggle.getParent()).getBackground()).getColor();
        toggle.performClick();

        assertFalse(ThemeManager.isDark(activity));
        // The toggle is looked up again after the click so the colour comes from the bar now on
        // screen. The light bar must use the theme's CARD colour.
        View newToggle = activity.findViewById(android.R.id.content).findViewWithTag("theme_toggle");
        int lightBar = ((ColorDrawable) ((View) newToggle.getParent()).getBackground()).getColor();
        assertNotEquals(darkBar, lightBar);
        assertEquals(ThemeManager.getColor(activity, ThemeManager.ColorKey.CARD), lightBar);

        controller.pause().stop().destroy();
        MainActivity restarted = AppHarness.launch().get();
        assertFalse(ThemeManager.isDark(restarted));
    }
}
