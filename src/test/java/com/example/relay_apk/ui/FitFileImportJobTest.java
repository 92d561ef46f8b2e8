/*
 * Robolectric test of the path a shared FIT file takes into the app. A share intent reaches
 * SportsFileIntakeActivity, and the activity it starts is built as SportsPlatformsActivity. On
 * that page a consent dialog sends the file for preview, and confirming the preview imports it.
 * SharedExport serves the file's name and size while the resolver serves its bytes, both taken
 * from the static bytes array that fitFile fills by hand. settleUntil alternates real sleeps with
 * main-looper time, so answers arriving on other threads get applied; the second half flips one
 * checksum bit and expects a specific refusal.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** A FIT file shared from another app (e.g. Huawei Health's export) is previewed and imported as a run of the account. */
@RunWith(RobolectricTestRunner.class)
public class FitFileImportJobTest {
    /** The file provider of the app that shares the FIT file. */
    public static class SharedExport extends ContentProvider {
        /**
         * Shared by query and the registered streams, so it must be set before any query, since
         * query reads its length. The test later flips a bit in this same array.
         */
        static byte[] bytes;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/vnd.ant.fit"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row answers any projection: the display name is the URI's last segment
            // (morning-run.fit for the first share) and the size is the array length.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), bytes.length});
            return cursor;
        }
    }

    /** Lets the coach calls (on okhttp's threads) answer and their results run, until done holds (at most 20 s). */
    private static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 100 ms cap the wait near 20 s. The real sleep gives background threads
        // time to answer, and idleFor then runs main-thread callbacks due within that virtual 100
        // ms. On timeout it returns silently and leaves the caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** FIT CRC-16 (nibble table) over data[0, length). */
    private static int crc(byte[] data, int length) {
        int[] table = {0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
                0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400};
        int crc = 0;
        // Each byte is folded in as two 4-bit halves, low half first; each half shifts the running
        // value right by four and mixes in two table entries, starting from 0.
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            int tmp = table[crc & 0xF];
            crc = ((crc >> 4) & 0x0FFF) ^ tmp ^ table[b & 0xF];
            tmp = table[crc & 0xF];
            crc = ((crc >> 4) & 0x0FFF) ^ tmp ^ table[(b >> 4) & 0xF];
        }
        return crc;
    }

    private static void u32(ByteArrayOutputStream out, long v) {
        // Writes v little-endian, lowest byte first; for example 500_000 (0x0007A120) becomes 20
        // A1 07 00.
        for (int i = 0; i < 4; i++) out.write((int) (v >> (8 * i)) & 0xFF);
    }

    /** A running session: start, 30 min elapsed and timer time, 5 km. */
    private static byte[] fitFile() {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Definition message for local type 0: record header, reserved byte, architecture 0
        // (little-endian), global message 18 written as 18 then 0, and a count of 5 fields.
        records.write(0x40); records.write(0); records.write(0); records.write(18); records.write(0); records.write(5);
        // Each triple is field number, size in bytes and base type: 0x86 is a 4-byte unsigned
        // integer and 0x00 a one-byte enum, so the definition takes 6 + 5 × 3 = 21 bytes.
        int[][] fields = {{2, 4, 0x86}, {5, 1, 0x00}, {7, 4, 0x86}, {8, 4, 0x86}, {9, 4, 0x86}};
        for (int[] f : fields) for (int v : f) records.write(v);
        // Data record header for local type 0; the values follow in the order the fields were
        // defined.
        records.write(0x00);
        u32(records, 1_100_000_000L);
        records.write(1);
        // FIT stores these times in milliseconds, so 1_800_000 is 1800 s, the 30 minutes; the
        // distance 500_000 is in centimetres, giving 5000 m.
        u32(records, 1_800_000L);
        u32(records, 1_800_000L);
        u32(records, 500_000L);
        // The body is 21 + 1 + 4 + 1 + 4 + 4 + 4 = 39 bytes.
        byte[] body = records.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // 14-byte header: header size, protocol version, the two profile-version bytes, then the
        // data size and the '.FIT' signature.
        file.write(14); file.write(0x10); file.write(0x2D); file.write(0x08);
        u32(file, body.length);
        file.write('.'); file.write('F'); file.write('I'); file.write('T');
        byte[] head = file.toByteArray();
        // The header CRC covers the first 12 bytes and fills bytes 12 and 13, low byte first.
        int headCrc = crc(head, 12);
        file.write(headCrc & 0xFF); file.write(headCrc >> 8);
        file.write(body, 0, body.length);
        byte[] all = file.toByteArray();
        // The file CRC covers the header, its CRC and the body (14 + 39 = 53 bytes), which brings
        // the file to 55 bytes.
        int fileCrc = crc(all, all.length);
        file.write(fileCrc & 0xFF); file.write(fileCrc >> 8);
        return file.toByteArray();
    }

    @Test
    public void sharedFitFileIsPreviewedAndImported() throws Exception {
        CoachService.start();
        Launcher.signIn(4405L, "fit-token");
        Application app = Launcher.app();
        // The sharing app (here Huawei Health's export) offers the file through its content provider.
        SharedExport.bytes = fitFile();
        // The provider answers name and size queries for this authority, while registerInputStream
        // supplies the bytes for the exact URI; each URI needs its own stream.
        Robolectric.setupContentProvider(SharedExport.class, "com.huawei.health.share");
        Uri export = Uri.parse("content://com.huawei.health.share/exports/morning-run.fit");
        shadowOf(app.getContentResolver()).registerInputStream(export, new java.io.ByteArrayInputStream(SharedExport.bytes));
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/vnd.ant.fit")
                .putExtra(Intent.EXTRA_STREAM, export).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The intake runs its lifecycle, and the intent it starts is taken from its shadow to
        // build the platforms page, because Robolectric does not launch that activity itself.
        Activity intake = Robolectric.buildActivity(SportsFileIntakeActivity.class, share).setup().get();
        SportsPlatformsActivity platforms = Robolectric.buildActivity(SportsPlatformsActivity.class,
                shadowOf(intake).getNextStartedActivity()).setup().get();
        // Runs the page's posted work so its consent dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The page asks before the file leaves the phone for the coach service's preview.
        Dialog ask = ShadowDialog.getLatestDialog();
        findText(ask.getWindow().getDecorView(), "Preview this file").performClick();
        // Waits until a different dialog is the latest one, meaning the preview answer has
        // replaced the consent dialog.
        settleUntil(() -> ShadowDialog.getLatestDialog() != ask);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // All of the dialog's texts are gathered so a failing check prints them as its message.
        String preview = texts(confirm.getWindow().getDecorView());
        assertTrue(preview, preview.contains("morning-run.fit") && preview.contains("跑步"));
        assertEquals("文件预览已生成，请核对后确认", platforms.statusView.getText().toString());

        // button1 is the dialog's positive button; pressing it starts the import.
        confirm.findViewById(android.R.id.button1).performClick();
        // Waits for the dialog to close and for the status to leave any text starting with 正在.
        settleUntil(() -> !confirm.isShowing() && !platforms.statusView.getText().toString().startsWith("正在"));
        assertEquals("运动记录已导入当前账号", platforms.statusView.getText().toString());

        // A file whose checksum is broken is refused with the reason, not as a network failure.
        SharedExport.bytes[SharedExport.bytes.length - 1] ^= 1;
        Uri broken = Uri.parse("content://com.huawei.health.share/exports/broken-run.fit");
        shadowOf(app.getContentResolver()).registerInputStream(broken, new java.io.ByteArrayInputStream(SharedExport.bytes));
        // Copies the first share intent and replaces only its stream.
        Activity again = Robolectric.buildActivity(SportsFileIntakeActivity.class, new Intent(share).putExtra(Intent.EXTRA_STREAM, broken)).setup().get();
        SportsPlatformsActivity refused = Robolectric.buildActivity(SportsPlatformsActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String before = refused.statusView.getText().toString();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Preview this file").performClick();
        // Pattern.quote makes the earlier status match literally; the wait ends once the status is
        // neither that text nor an in-progress text.
        settleUntil(() -> !refused.statusView.getText().toString().matches(java.util.regex.Pattern.quote(before) + "|正在.*"));
        assertEquals("FIT 完整性或校验失败，请重新导出原始文件", refused.statusView.getText().toString());
    }

    private static View findText(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // text, or null; buttons match too, since they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View v) {
        // Each TextView's text is followed by " | ", in depth-first order; views that are neither
        // a TextView nor a ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
