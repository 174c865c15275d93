/*
 * Builds the feedback form screen from a State snapshot and reports each edit, the add-photo tap
 * and the send tap through Callbacks; it keeps no form data of its own. build reads the theme
 * colors once and fills the name, title and message fields from State. It then lays out one tile
 * per photo URI followed by an add tile, and pins the send button over the bottom of a scrolling
 * form. Nothing here updates the views after build, so new photos appear only in a view built from
 * a fresh State.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class FeedbackPage
{
    /**
     * The horizontal page margin in dp, shared by the title row and the form.
     */
    private static final int PAGE_PAD = 14;

    /**
     * A snapshot of the form values; null strings become empty, while photos is kept as given and
     * may be null, which build checks.
     */
    static final class State
    {
        final String name;

        final String title;

        final String message;

        final List<Uri> photos;

        State(String name,
              String title,
              String message,
              List<Uri> photos)
        {
            this.name = name == null
                    ? ""
                    : name;
            this.title = title == null
                    ? ""
                    : title;
            this.message = message == null
                    ? ""
                    : message;
            // photos is stored by reference, so later changes to that list show up in the next
            // build.
            this.photos = photos;
        }
    }

    /**
     * Styling services; dp scales each size, and makeBg supplies the rounded, stroked backgrounds
     * for fields and tiles.
     */
    interface Host
    {
        int dp(int value);

        void applyEditTextTheme(EditText input,
                                boolean largeTarget);

        GradientDrawable makeBg(int fill,
                                int radiusDp,
                                int stroke,
                                int strokeDp);
    }

    /**
     * Receives each edit as the full current text of that field, not a delta, plus the two taps.
     */
    interface Callbacks
    {
        void onNameChanged(String value);

        void onTitleChanged(String value);

        void onMessageChanged(String value);

        void onAddPhotoClick();

        void onSendClick();
    }

    private final Context context;

    private final Host host;

    private final Callbacks callbacks;

    private final State state;

    FeedbackPage(Context context,
                 Host host,
                 Callbacks callbacks,
                 State state)
    {
        this.context = context;
        this.host = host;
        this.callbacks = callbacks;
        this.state = state;
    }

    private int color(ThemeManager.ColorKey key)
    {
        return ThemeManager.getColor(context, key);
    }

    /**
     * Returns a FrameLayout so the send button can sit over the bottom of the content. content
     * holds the title and a weighted ScrollView, and the button is added last so it draws on top.
     */
    FrameLayout build()
    {
        // Colors are read from ThemeManager once per build; a theme change reaches this screen
        // only through another build.
        final int BG =
                color(ThemeManager.ColorKey.BG);

        final int TEXT =
                color(ThemeManager.ColorKey.TEXT);

        final int SUB =
                color(ThemeManager.ColorKey.SUB);

        final int CARD =
                color(ThemeManager.ColorKey.CARD);

        final int CARD2 =
                color(ThemeManager.ColorKey.CARD2);

        final int LINE =
                color(ThemeManager.ColorKey.LINE);

        final int ACCENT =
                color(ThemeManager.ColorKey.ACCENT);

        FrameLayout root =
                new FrameLayout(context);

        root.setBackgroundColor(BG);

        LinearLayout content =
                new LinearLayout(context);

        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        TextView title =
                new TextView(context);

        title.setText("Feedback / Lapor Bug");
        title.setTextColor(TEXT);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(
                host.dp(PAGE_PAD),
                host.dp(14),
                host.dp(PAGE_PAD),
                host.dp(12));

        content.addView(title,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll =
                new ScrollView(context);

        LinearLayout form =
                new LinearLayout(context);

        form.setOrientation(LinearLayout.VERTICAL);
        // The 92 dp bottom padding is larger than the 56 dp send button, so the last form item can
        // scroll 36 dp clear above the button instead of ending under it.
        form.setPadding(
                host.dp(PAGE_PAD),
                0,
                host.dp(PAGE_PAD),
                host.dp(92));

        scroll.addView(form,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 gives the scroll view all the height below the title.
        content.addView(scroll,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1));

        addLabel(form, "Nama (Opsional)", TEXT);

        EditText name =
                buildInput(
                        state.name,
                        "Isi nama",
                        false,
                        CARD,
                        TEXT,
                        SUB,
                        LINE);

        // The watcher is attached after buildInput has set the stored text, so filling from State
        // does not echo back to onNameChanged; the other two fields follow the same order.
        name.addTextChangedListener(
                simpleWatcher(callbacks::onNameChanged));

        form.addView(name, fieldLp());

        addLabel(form, "Judul", TEXT);

        EditText reportTitle =
                buildInput(
                        state.title,
                        "Judul laporan",
                        false,
                        CARD,
                        TEXT,
                        SUB,
                        LINE);

        reportTitle.addTextChangedListener(
                simpleWatcher(callbacks::onTitleChanged));

        form.addView(reportTitle, fieldLp());

        addLabel(form, "Pesan", TEXT);

        EditText message =
                buildInput(
                        state.message,
                        "Tulis pesan",
                        true,
                        CARD,
                        TEXT,
                        SUB,
                        LINE);

        message.addTextChangedListener(
                simpleWatcher(callbacks::onMessageChanged));

        form.addView(message, messageLp());

        HorizontalScrollView photosScroll =
                new HorizontalScrollView(context);

        photosScroll.setHorizontalScrollBarEnabled(false);

        LinearLayout photos =
                new LinearLayout(context);

        photos.setOrientation(LinearLayout.HORIZONTAL);
        photosScroll.addView(photos,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams photosLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        photosLp.topMargin = host.dp(10);

        form.addView(photosScroll, photosLp);

        // Each URI becomes a 108 dp tile in order; with null or no photos the row holds only the
        // add tile.
        if (state.photos != null)
        {
            for (Uri uri : state.photos)
            {
                photos.addView(
                        buildPhotoTile(
                                uri,
                                CARD2,
                                LINE),
                        tileLp());
            }
        }

        // The add tile always comes last, after every photo.
        photos.addView(
                buildAddPhotoTile(CARD2, LINE, ACCENT),
                tileLp());

        Button send =
                new Button(context);

        send.setText("Kirim");
        send.setAllCaps(false);
        send.setTextColor(TEXT);
        send.setTextSize(15);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        // Radius 0 and no stroke give the send button a flat, square accent fill.
        send.setBackground(host.makeBg(ACCENT, 0, 0, 0));
        send.setOnClickListener(v -> callbacks.onSendClick());

        FrameLayout.LayoutParams sendLp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        host.dp(56));

        sendLp.gravity = Gravity.BOTTOM;
        root.addView(send, sendLp);

        return root;
    }

    /**
     * Makes a themed EditText holding value, with the cursor at its end. Multiline inputs show at
     * least 5 lines, start text at the top-left and allow line breaks, while single-line inputs
     * keep one line; both capitalize sentences.
     */
    private EditText buildInput(
            String value,
            String hint,
            boolean multiline,
            int fill,
            int textColor,
            int hintColor,
            int stroke)
    {
        EditText input =
                new EditText(context);

        input.setText(value);
        input.setTextColor(textColor);
        input.setHint(hint);
        input.setHintTextColor(hintColor);
        input.setTextSize(14);
        input.setPadding(
                host.dp(14),
                host.dp(10),
                host.dp(14),
                host.dp(10));
        input.setBackground(
                host.makeBg(fill, 12, stroke, 1));

        // largeTarget is passed as true for every field here.
        host.applyEditTextTheme(input, true);

        if (multiline)
        {
            input.setSingleLine(false);
            input.setMinLines(5);
            input.setGravity(
                    Gravity.TOP
                            | Gravity.START);
            // TYPE_TEXT_FLAG_MULTI_LINE lets Enter insert a newline; the single-line branch leaves
            // it out.
            input.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        else
        {
            input.setSingleLine(true);
            input.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        // Moves the cursor after the last character; this is skipped for empty text, where the
        // cursor already sits at 0.
        if (value != null
                && value.length() > 0)
        {
            input.setSelection(value.length());
        }

        return input;
    }

    /**
     * Shows the photo at uri, center-cropped to fill the tile, over a rounded card background.
     */
    private View buildPhotoTile(Uri uri,
                                int fill,
                                int stroke)
    {
        FrameLayout tile =
                new FrameLayout(context);

        tile.setBackground(
                host.makeBg(fill, 12, stroke, 1));

        ImageView image =
                new ImageView(context);

        image.setImageURI(uri);
        image.setScaleType(
                ImageView.ScaleType.CENTER_CROP);

        tile.addView(image,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        return tile;
    }

    /**
     * A clickable, focusable tile with a large centered plus; a tap goes to onAddPhotoClick. The
     * text parameter sets the color of the plus.
     */
    private View buildAddPhotoTile(int fill,
                                   int stroke,
                                   int text)
    {
        FrameLayout tile =
                new FrameLayout(context);

        tile.setBackground(
                host.makeBg(fill, 12, stroke, 1));

        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(
                v -> callbacks.onAddPhotoClick());

        TextView plus =
                new TextView(context);

        plus.setText("+");
        plus.setTextColor(text);
        plus.setTextSize(34);
        plus.setTypeface(Typeface.DEFAULT_BOLD);
        plus.setGravity(Gravity.CENTER);

        tile.addView(plus,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        return tile;
    }

    /**
     * Adds a bold 13 sp label with 14 dp above and 6 dp below, separating it from the previous
     * field.
     */
    private void addLabel(LinearLayout parent,
                          String text,
                          int color)
    {
        TextView label =
                new TextView(context);

        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(13);
        label.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = host.dp(14);
        lp.bottomMargin = host.dp(6);

        parent.addView(label, lp);
    }

    /**
     * Single-line fields are 48 dp tall; the message field gets 132 dp through messageLp.
     */
    private LinearLayout.LayoutParams fieldLp()
    {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(48));
    }

    private LinearLayout.LayoutParams messageLp()
    {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(132));
    }

    /**
     * Photo and add tiles are 108 dp squares with 10 dp to their right; each call makes a new
     * params object.
     */
    private LinearLayout.LayoutParams tileLp()
    {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        host.dp(108),
                        host.dp(108));

        lp.rightMargin = host.dp(10);

        return lp;
    }

    /**
     * A single-method target for the field callbacks, letting simpleWatcher take method references
     * such as callbacks::onNameChanged.
     */
    private interface ValueCallback
    {
        void onValue(String value);
    }

    /**
     * Returns a TextWatcher that forwards the full text from onTextChanged after each change,
     * turning a null sequence into an empty string; the before and after hooks do nothing.
     */
    private TextWatcher simpleWatcher(
            ValueCallback callback)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count)
            {
                // Fires on every keystroke and on any programmatic setText after attachment, so
                // the callback may run often.
                callback.onValue(
                        s == null
                                ? ""
                                : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
    }
}
