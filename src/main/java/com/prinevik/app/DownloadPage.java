/*
 * Builds the download screen as a view tree and keeps its input, scan button and format list for
 * later use. Most colors, the dp scaling, backgrounds and both actions come from the Host.
 * buildDownloadPage must run before updateOptions or the getters, since those fields are null
 * until then. One ArrayList backs the adapter: updateOptions refills it in place and notifies the
 * adapter, and a tapped row passes the option at that position to Host.enqueueDownload.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

final class DownloadPage
{
    /**
     * Owner-supplied services: dp scales each size and padding, the color and drawable methods
     * style the views, sectionTitle makes the list heading, and scanDownloadUrl and
     * enqueueDownload receive the scan tap and a row tap.
     */
    interface Host
    {
        Context context();

        int dp(int value);

        int themeColor(ThemeManager.ColorKey key);

        int bgColor();

        int textColor();

        int subColor();

        int cardColor();

        int lineColor();

        GradientDrawable makeGradient(int first,
                                      int second);

        Drawable makeBg(int fill,
                        int radiusDp,
                        int stroke,
                        int strokeDp);

        void setA11y(View view,
                     int descriptionResId);

        void scanDownloadUrl();

        void enqueueDownload(DownloadOption option);

        void submitBrowserUrlBar();

        void toast(String text);

        TextView sectionTitle(String text);

        GradientDrawable makeAppBackground();
    }

    private final Host host;

    /**
     * The adapter's backing list; the same instance is refilled in place and never replaced, so
     * the adapter and the click handler read the same data.
     */
    private final ArrayList<DownloadOption> downloadOptions = new ArrayList<>();

    /**
     * Each view reference below is null until buildDownloadPage sets it.
     */
    private LinearLayout downloadPage;

    private EditText downloadInput;

    private Button scanButton;

    private ListView formatList;

    private ArrayAdapter<DownloadOption> formatAdapter;

    DownloadPage(Host host)
    {
        this.host = host;
    }

    /**
     * Makes a new tree on each call and overwrites the stored references. The tree is a vertical
     * page with a gradient header holding the title, hint and input row, then a 42 dp section
     * title, then the format list in the remaining height.
     */
    LinearLayout buildDownloadPage()
    {
        LinearLayout page = new LinearLayout(host.context());

        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(host.dp(14),
                host.dp(10),
                host.dp(14),
                host.dp(10));
        page.setBackgroundColor(host.bgColor());

        LinearLayout header = new LinearLayout(host.context());

        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(host.dp(16),
                host.dp(16),
                host.dp(16),
                host.dp(16));

        // The gradient runs from the theme's primary color to its background color.
        header.setBackground(host.makeGradient(
                host.themeColor(ThemeManager.ColorKey.PRIMARY),
                host.themeColor(ThemeManager.ColorKey.BG)));

        page.addView(header,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(host.context());

        title.setText("Download Video / Audio");
        title.setTextColor(host.textColor());
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title);

        TextView info = new TextView(host.context());

        info.setText("Tempel link YouTube atau URL video apa pun lalu pilih format.");
        info.setTextColor(host.textColor());
        info.setTextSize(12);
        info.setPadding(0,
                host.dp(4),
                0,
                host.dp(12));
        header.addView(info);

        LinearLayout row = new LinearLayout(host.context());

        row.setOrientation(LinearLayout.HORIZONTAL);
        header.addView(row,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        host.dp(48)));

        downloadInput = new EditText(host.context());

        downloadInput.setSingleLine(true);
        downloadInput.setHint(R.string.download_hint_url);
        downloadInput.setHintTextColor(host.subColor());
        downloadInput.setTextColor(host.textColor());
        downloadInput.setTextSize(13);
        downloadInput.setBackground(host.makeBg(
                host.cardColor(),
                22,
                host.lineColor(),
                1));
        downloadInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_download,
                0,
                0,
                0);
        downloadInput.setCompoundDrawablePadding(host.dp(10));
        downloadInput.setPadding(host.dp(16),
                0,
                host.dp(16),
                0);
        // Width 0 with weight 1 gives the input all the row width left after the 96 dp scan button
        // and its 8 dp margin; a 360 dp row leaves it 256 dp.
        row.addView(downloadInput,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1));

        scanButton = new Button(host.context());

        scanButton.setText(R.string.action_scan);
        scanButton.setAllCaps(false);
        scanButton.setTextColor(Color.rgb(26, 26, 26));
        scanButton.setTypeface(Typeface.DEFAULT_BOLD);
        scanButton.setBackground(host.makeBg(
                host.themeColor(ThemeManager.ColorKey.ACCENT_AMBER),
                22,
                0,
                0));
        // The tap passes no text; the host gets only the signal.
        scanButton.setOnClickListener(v -> host.scanDownloadUrl());

        LinearLayout.LayoutParams scanLp = new LinearLayout.LayoutParams(
                host.dp(96),
                LinearLayout.LayoutParams.MATCH_PARENT);

        scanLp.leftMargin = host.dp(8);
        row.addView(scanButton, scanLp);
        page.addView(host.sectionTitle(host.context().getString(R.string.available_formats_title)),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        host.dp(42)));
        // An ArrayAdapter over downloadOptions with simple_list_item_2, so the item count and
        // getItem follow that list directly.
        formatAdapter = new ArrayAdapter<DownloadOption>(
                host.context(),
                android.R.layout.simple_list_item_2,
                android.R.id.text1,
                downloadOptions)
        {
            @Override
            public View getView(int position,
                                View convertView,
                                ViewGroup parent)
            {
                // super.getView inflates or reuses the row and writes the item's toString into
                // text1; the lines below overwrite it with label and detail.
                View row =
                        super.getView(position,
                                convertView,
                                parent);

                TextView title =
                        row.findViewById(
                                android.R.id.text1);

                TextView detail =
                        row.findViewById(
                                android.R.id.text2);

                DownloadOption option =
                        getItem(position);

                // Styling is applied on every call, so new and recycled rows alike get the host's
                // current colors.
                title.setTextColor(host.textColor());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                detail.setTextColor(host.textColor());
                // A null item shows two blank lines instead of throwing.
                title.setText(
                        option == null
                                ? ""
                                : option.label);
                detail.setText(
                        option == null
                                ? ""
                                : option.detail);

                row.setPadding(host.dp(14),
                        host.dp(12),
                        host.dp(14),
                        host.dp(12));
                row.setBackground(host.makeBg(
                        host.bgColor(),
                        14,
                        host.lineColor(),
                        1));

                return row;
            }
        };

        formatList = new ListView(host.context());

        formatList.setAdapter(formatAdapter);
        formatList.setDivider(null);
        formatList.setDivider(
                new ColorDrawable(Color.TRANSPARENT));
        formatList.setDividerHeight(
                host.dp(8));
        formatList.setPadding(0,
                host.dp(6),
                0,
                host.dp(18));
        // With clipToPadding off, rows scroll through the 6 dp top and 18 dp bottom padding
        // instead of being cut at its edge.
        formatList.setClipToPadding(false);
        formatList.setBackgroundColor(
                host.bgColor());
        // position indexes downloadOptions directly, which holds while the list has no header rows
        // and changes reach the adapter through notifyDataSetChanged.
        formatList.setOnItemClickListener((parent, view, position, id) ->
                host.enqueueDownload(downloadOptions.get(position)));

        // Height 0 with weight 1 gives the list all the page height below the section title, so it
        // scrolls rather than grows.
        page.addView(formatList,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1));

        downloadPage = page;

        return page;
    }

    /**
     * Returns the page from the latest buildDownloadPage call, or null before any call; the other
     * getters follow the same rule.
     */
    public LinearLayout getDownloadPage()
    {
        return downloadPage;
    }

    public EditText getDownloadInput()
    {
        return downloadInput;
    }

    public Button getScanButton()
    {
        return scanButton;
    }

    public ListView getFormatList()
    {
        return formatList;
    }

    /**
     * Copies the given entries into the kept list, so an empty list clears the rows. It needs a
     * prior buildDownloadPage, because formatAdapter is null before that, and a null argument
     * fails in addAll.
     */
    public void updateOptions(
            ArrayList<DownloadOption> options)
    {
        downloadOptions.clear();

        downloadOptions.addAll(options);

        // Without this call the ListView keeps its old row count and may index past the refilled
        // list.
        formatAdapter.notifyDataSetChanged();
    }

    public ArrayAdapter<DownloadOption>
            getFormatAdapter()
    {
        return formatAdapter;
    }

    /**
     * Returns the live backing list; changes made through it reach the view only after the adapter
     * is notified.
     */
    public ArrayList<DownloadOption>
            getDownloadOptions()
    {
        return downloadOptions;
    }
}
