/*
 * Builds a scrolling page entirely in code, with no layout file. It holds a localized back button,
 * an about heading, a line formatted from the app name and a fixed version string, then one
 * localized button per entry. Every button carries a PublicInfoAction with an index: 0 for back,
 * and 1 to 5 for the entries in array order. That action decides what a tap does, and openUrl is
 * the browser call it can use.
 */
package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.relay_apk.R;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

/**
 * The app's public information page, built in code: back, then the filing records, privacy policy,
 * terms and third-party SDK list, each opened in the browser by PublicInfoAction.
 */
public final class PublicInfoActivity148 extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout panel = new LinearLayout(this);
        panel.setTag("public_info148_page");
        panel.setOrientation(LinearLayout.VERTICAL);
        // Twenty dp is converted to pixels once, and the same value pads all four sides.
        int pad = RunShareHelper.dpToPx(this, 20);
        panel.setPadding(pad, pad, pad, pad);
        panel.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "返回"),
                new PublicInfoAction(this, 0)));
        panel.addView(RunShareHelper.makeTextLine(this, 22, getString(R.string.public_info112_about)));
        panel.addView(RunShareHelper.makeTextLine(this, 14,
                getString(R.string.public_info143_fmt, getString(R.string.public_info205_app_name), "0.5.154")));
        // Order matters here: entry i becomes action index i + 1, so reordering the labels changes
        // which action each button fires. The Chinese text is the key that localize looks up.
        String[] entries = {"ICP 备案信息", "网络信息内容服务", "隐私政策", "用户协议", "第三方 SDK 清单"};
        for (int i = 0; i < entries.length; i++) {
            panel.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, entries[i]),
                    new PublicInfoAction(this, i + 1)));
        }
        // The panel sits inside a ScrollView so the buttons stay reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        setContentView(scroll);
    }

    /** Opens the page in the browser; without one, a short notice is shown instead. */
    public final void openUrl(String url) {
        // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the
        // URI; catching it turns a crash into the toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "没有可打开网页的应用"), Toast.LENGTH_SHORT).show();
        }
    }
}
