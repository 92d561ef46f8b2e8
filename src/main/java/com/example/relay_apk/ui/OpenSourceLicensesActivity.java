/*
 * Shows the bundled open source notices. A two-by-two grid of buttons picks one of four text
 * files, which is read from a zip in the app assets and shown in a selectable text view with a
 * copy button. NOTICE_FILES, documentTitleIds, documentButtonIds and documentButtons are parallel
 * arrays indexed by document number 0 to 3. That same index is saved across recreation, and
 * selectDocument keeps the loaded text in selectedNotice for copying.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.relay_apk.R;

import listeners.ButtonClickListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OpenSourceLicensesActivity extends AppCompatActivity {
    /**
     * Entry names inside the bundled zip, matched exactly. Their order must match the title and
     * button id arrays below.
     */
    public static final String[] NOTICE_FILES = {
        "THIRD-PARTY-NOTICES.txt", "NATIVE-COMPONENT-NOTICES.txt",
        "ADDITIONAL-NATIVE-NOTICES.txt", "SIMDE-COPYING.txt"
    };
    public final int[] documentTitleIds = new int[]{
        R.string.app_open_source_notice_title, R.string.map_components_map_libre_native,
        R.string.map_components_protomaps_swift, R.string.map_components_native_additional
    };
    public final int[] documentButtonIds = new int[]{
        R.id.open_source_thirdparty, R.id.open_source_map_libre, R.id.open_source_protomaps,
        R.id.open_source_native_additional
    };

    /**
     * Four slots, matching the two rows of two buttons built in onCreate.
     */
    public final Button[] documentButtons = new Button[4];
    public TextView noticeText;
    public Button copyButton;
    public InterceptingScrollView noticeScroll;
    public int selectedDocument;
    public String selectedNotice;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = RunShareHelper.buildTrainerLayout(this, getString(R.string.open_source_licenses_title));
        ScrollView pageScroll = new ScrollView(this);
        pageScroll.setId(R.id.open_source_page_scroll);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        pageScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the page scroll fill the space left below the title
        // layout.
        root.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        content.addView(RunShareHelper.makeTextLine(this, 13, getString(R.string.open_source_document_select)));
        for (int row = 0; row < 2; row++) {
            LinearLayout rowBox = new LinearLayout(this);
            rowBox.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 2; column++) {
                // Row-major index: row 1, column 0 gives document 2.
                final int document = row * 2 + column;
                Button button = RunShareHelper.makeButton(this,
                    getString(documentTitleIds[document]), new ButtonClickListener(this, document, 5));
                button.setId(documentButtonIds[document]);
                rowBox.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
                documentButtons[document] = button;
            }
            content.addView(rowBox);
        }
        copyButton = RunShareHelper.makeButton(this, getString(R.string.open_source_copy), new UiActionRunnable(11, this));
        copyButton.setId(R.id.open_source_copy);
        content.addView(copyButton);

        noticeScroll = new InterceptingScrollView(this);
        noticeScroll.setId(R.id.open_source_notice_scroll);
        noticeText = RunShareHelper.makeTextLine(this, 13, "");
        noticeText.setId(R.id.open_source_notice);
        noticeText.setTextIsSelectable(true);
        noticeText.setAutoLinkMask(0);
        noticeText.setHorizontallyScrolling(false);
        noticeScroll.addView(noticeText, new FrameLayout.LayoutParams(-1, -2));
        // The notice has its own scroll view with a fixed height of 240 dp, nested inside the page
        // scroll.
        content.addView(noticeScroll, new LinearLayout.LayoutParams(-1, RunShareHelper.dpToPx(this, 240)));
        pageScroll.addOnLayoutChangeListener(new DispatchingLayoutListener(this, 2));

        // A restored index is range-checked; an out-of-range value, such as 7, falls back to
        // document 0.
        int document = savedInstanceState == null ? 0 : savedInstanceState.getInt("oss_document", 0);
        selectDocument(document < 0 || document >= NOTICE_FILES.length ? 0 : document, false);
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("oss_document", selectedDocument);
        super.onSaveInstanceState(outState);
    }

    public final void selectDocument(int document, boolean resetScroll) {
        selectedDocument = document;
        for (int index = 0; index < documentButtons.length; index++) {
            documentButtons[index].setSelected(index == selectedDocument);
        }
        // On a read failure, selectedNotice is cleared and copy is disabled, so stale text from
        // another document cannot be copied.
        try {
            selectedNotice = readBundledNotice(this, NOTICE_FILES[selectedDocument]);
            noticeText.setText(selectedNotice);
            copyButton.setEnabled(true);
        } catch (IOException exception) {
            selectedNotice = null;
            noticeText.setText(R.string.open_source_load_failed);
            copyButton.setEnabled(false);
        }
        // Creation passes false because a new text view already starts at the top.
        if (resetScroll) noticeScroll.scrollTo(0, 0);
    }

    /**
     * Scans the zip entries in order, skipping directories and names that don't match exactly. The
     * first match is read fully in 8 KB chunks and decoded as UTF-8. An empty entry or no match
     * raises an IOException, and try-with-resources closes the stream on every path.
     */
    public static String readBundledNotice(OpenSourceLicensesActivity activity, String fileName) throws IOException {
        try (ZipInputStream archive = new ZipInputStream(
            activity.getAssets().open("oss/map-components-notices.zip"))) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory() || !fileName.equals(entry.getName())) {
                    archive.closeEntry();
                    continue;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = archive.read(buffer)) != -1) output.write(buffer, 0, read);
                if (output.size() == 0) throw new IOException("Empty bundled notice");
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("Missing bundled notice");
    }
}
