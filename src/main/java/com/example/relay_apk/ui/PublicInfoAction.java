/*
 * Handles the buttons of PublicInfoActivity148: page 0 closes the screen, and every other page
 * opens a fixed address through openUrl. Pages 1 and 2 lead to external sites. Pages 3 and 4, and
 * any value of 5 or more, lead to the app's legal pages for privacy, terms and the SDK list.
 */
package com.example.relay_apk.ui;

public final class PublicInfoAction implements Runnable {
    public final int page;
    public final PublicInfoActivity148 activity;

    public PublicInfoAction(PublicInfoActivity148 activity, int page) {
        this.page = page;
        this.activity = activity;
    }

    @Override
    public void run() {
        PublicInfoActivity148 a = this.activity;
        switch (this.page) {
            case 0:
                a.finish();
                return;
            case 1:
                int i = PublicInfoActivity148.DEFAULT_VALUE;
                a.openUrl("https://beian.miit.gov.cn/");
                return;
            case 2:
                int i2 = PublicInfoActivity148.DEFAULT_VALUE;
                a.openUrl("https://www.cac.gov.cn/");
                return;
            case 3:
                int i3 = PublicInfoActivity148.DEFAULT_VALUE;
                a.openUrl("https://app.example/legal/privacy");
                return;
            case 4:
                int i4 = PublicInfoActivity148.DEFAULT_VALUE;
                a.openUrl("https://app.example/legal/terms");
                return;
            // Any page above 4 opens the SDK list page.
            default:
                int i5 = PublicInfoActivity148.DEFAULT_VALUE;
                a.openUrl("https://app.example/legal/sdk-list");
        }
    }
}
