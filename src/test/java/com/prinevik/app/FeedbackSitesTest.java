/*
 * Drives the feedback and sites pages of MainActivity under Robolectric and checks what arrives at
 * StandInServer. Each test starts once the launched activity's home list has loaded. setSettings
 * stores a URL and key through the settings dialog, form opens the feedback page and returns its
 * text fields, and received lists the files StandInServer keeps in its feedback directory. A file
 * count taken before a send and after it shows whether a submission arrived. The other tests check
 * that typed text survives a theme toggle and that a site button starts a view intent.
 */
package com.prinevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinevik.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo tiles decode real images
public class FeedbackSitesTest {
    /**
     * Stored through setSettings; the sending tests pair it with StandInServer.FEEDBACK_KEY so the
     * post is accepted and written to the feedback directory.
     */
    private static final String API_URL = "https://feedback.stand-in/api/feedback";
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.launch().get();
        root = activity.findViewById(android.R.id.content);
        // A non-empty home list means the first load has finished, so no test starts while it is
        // still running.
        AppHarness.waitFor("home", () -> !activity.getHomeItems().isEmpty());
    }

    private void setSettings(String url, String key) throws InterruptedException {
        // The dialog's fields are filled by depth-first index, URL first and key second, so
        // reordering the dialog's fields breaks every test that calls this.
        root.findViewWithTag("nav_settings").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        fields.get(0).setText(url);
        fields.get(1).setText(key);
        // The positive button saves the values; settle lets the app apply them before the next
        // step opens the form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(50);
    }

    private static List<EditText> editTexts(View view) {
        // Walks the tree depth-first in child-index order, and form and setSettings index the
        // result by that order.
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Name, title and message of the form that is shown now. */
    private List<EditText> form() {
        // The navigation is clicked and the fields are collected again on every call, because the
        // form is rebuilt after a photo pick or theme toggle and older EditText references may
        // belong to replaced views.
        root.findViewWithTag("nav_feedback").performClick();
        return editTexts(root.findViewWithTag("page_feedback"));
    }

    private static List<Path> received() throws Exception {
        // A missing directory counts as no files, so a count taken before the first send of a run
        // is zero rather than an exception.
        if (!Files.isDirectory(StandInServer.FEEDBACK_DIR)) return new ArrayList<>();
        // Files.list holds the directory open until its stream is closed, hence the
        // try-with-resources; the last sorted entry is read as the newest submission.
        try (Stream<Path> files = Files.list(StandInServer.FEEDBACK_DIR)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void feedbackWithTwoPhotosReachesTheStandInAndTheFormClears() throws Exception {
        setSettings(API_URL, StandInServer.FEEDBACK_KEY);
        List<EditText> form = form();
        form.get(0).setText("Rina");
        form.get(1).setText("Video macet");
        // Fields 0, 1 and 2 are name, title and message, in the order editTexts returns them.
        form.get(2).setText("Video berhenti di menit kedua.");

        // The source PNGs are resolved relative to the working directory, which must be the module
        // root; copying them gives the file URIs a picker would return.
        File dir = Files.createTempDirectory("photos").toFile();
        ClipData clip = null;
        for (String name : new String[]{"ic_home.png", "ic_note.png"}) {
            File photo = new File(dir, name);
            Files.copy(new File("src/main/res/drawable", name).toPath(), photo.toPath());
            ClipData.Item item = new ClipData.Item(Uri.fromFile(photo));
            // The first photo creates the ClipData with a PNG MIME type and the second is
            // appended, giving the two-item result a multi-select picker sends back.
            if (clip == null) clip = new ClipData("foto", new String[]{"image/png"}, item);
            else clip.addItem(item);
        }
        ((View) AppHarness.findText(root, "+").getParent()).performClick();
        // The started intent carries the GET_CONTENT request inside EXTRA_INTENT, so the action is
        // read from that extra rather than from the outer intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answering the recorded request intent with RESULT_OK routes the clip into the activity's
        // result handling.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The rebuilt form shows the photos and keeps the typed text.
        assertEquals("Video berhenti di menit kedua.", form().get(2).getText().toString());

        // Counted first because files from earlier tests can remain in the feedback directory.
        int before = received().size();
        AppHarness.findText(root, "Kirim").performClick();
        AppHarness.waitFor("feedback sent", () -> "Feedback terkirim. Terima kasih!".equals(ShadowToast.getTextOfLatestToast()));
        List<Path> files = received();
        assertEquals(before + 1, files.size());
        // Photos keep pick order, so index 1 is the second file; its base64 data must decode to
        // that file's exact bytes.
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(files.get(files.size() - 1))));
        assertEquals("Rina", sent.getString("name"));
        assertEquals("Video macet", sent.getString("title"));
        assertEquals("Video berhenti di menit kedua.", sent.getString("message"));
        assertEquals(2, sent.getJSONArray("photos").length());
        assertArrayEquals(Files.readAllBytes(new File(dir, "ic_note.png").toPath()),
                Base64.getDecoder().decode(sent.getJSONArray("photos").getJSONObject(1).getString("data")));
        // A successful send empties all three fields.
        for (EditText field : form()) assertEquals("", field.getText().toString());
    }

    @Test
    public void emptyMessageIsRefusedAndWrongKeyShowsTheRefusal() throws Exception {
        setSettings(API_URL, StandInServer.FEEDBACK_KEY);
        // Only the title is set, so the local check refuses the send: the toast shows at once, and
        // after a settle no file has arrived.
        form().get(1).setText("Tanpa pesan");
        int before = received().size();
        AppHarness.findText(root, "Kirim").performClick();
        assertEquals("Pesan tidak boleh kosong.", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(200);
        assertEquals(before, received().size());

        // A wrong key passes the local checks, and the server's refusal is shown in a toast;
        // String.valueOf keeps the wait from failing while no toast exists yet.
        setSettings(API_URL, "kunci-salah");
        form().get(2).setText("Ada pesan");
        AppHarness.findText(root, "Kirim").performClick();
        AppHarness.waitFor("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Kunci aplikasi tidak valid"));
        assertEquals(before, received().size());
        // A refused send keeps the typed message so it can be sent again.
        assertEquals("Ada pesan", form().get(2).getText().toString());
    }

    @Test
    public void formKeepsItsTextAcrossAThemeChange() throws Exception {
        form().get(2).setText("Pesan yang belum dikirim");
        // One toggle makes isDark false, so the test expects the activity to start in the dark
        // theme.
        root.findViewWithTag("theme_toggle").performClick();
        assertFalse(ThemeManager.isDark(activity));
        assertEquals(MainActivity.PAGE_FEEDBACK, activity.getCurrentPage());
        assertEquals("Pesan yang belum dikirim", form().get(2).getText().toString());
    }

    @Test
    public void siteButtonOpensItsUrlInTheBrowser() throws Exception {
        root.findViewWithTag("nav_sites").performClick();
        View tiktok = null;
        for (View v : root.getTouchables()) {
            // The button is found by layout shape: a clickable FrameLayout at index 2 of a
            // LinearLayout holding four children, so changing the sites grid's row size or order
            // breaks this lookup.
            if (v.isClickable() && v instanceof android.widget.FrameLayout && v.getParent() instanceof android.widget.LinearLayout
                    && ((ViewGroup) v.getParent()).getChildCount() == 4 && ((ViewGroup) v.getParent()).indexOfChild(v) == 2) tiktok = v;
        }
        assertNotNull(tiktok);
        tiktok.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The click starts an ACTION_VIEW intent for the site's address, and the activity stays on
        // the sites page.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.tiktok.com/", opened.getDataString());
        assertTrue(activity.getCurrentPage().equals(MainActivity.PAGE_SITES));
    }
}
