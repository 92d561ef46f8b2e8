/*
 * Runs one of four platform actions for the sports platforms screen, picked by mode. Modes 0 to 2
 * first check, when the task runs, that the screen's session is valid and no sync is running. They
 * then either show a DialogBuilder dialog built from strings localized through LanguageStrings
 * with LanguageText.app, or request authorization directly. The dialog buttons pass the provider
 * key on to SportsPlatformChoiceListener or SportsPlatformDialogListener, and the mode number
 * given to that listener picks the follow-up step. Any other mode opens the file picker.
 */
package com.example.relay_apk.ui;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;


public final class PlatformDialogTask implements Runnable {
    /**
     * 0 leads to authorization, 1 and 2 each show one confirmation dialog, and any other value
     * opens the file picker.
     */
    public final int mode;
    public final SportsPlatformsActivity activity;
    public final String provider;
    /**
     * Provider is compared with string literals in modes 0 and 1. Detail is placed into the titles
     * in modes 1 and 2 and is forwarded in mode 0 and by the default branch.
     */
    public final String detail;

    public PlatformDialogTask(SportsPlatformsActivity activity, String provider, String detail, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.provider = provider;
        this.detail = detail;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SportsPlatformsActivity activity = this.activity;
                String provider = this.provider;
                String detail = this.detail;
                // The check uses the screen's state at run time, not at construction. If the
                // session is invalid or syncing is true, nothing is shown.
                if (activity.isSessionValid() && !activity.syncing) {
                    // One provider key gets a list of three localized items, and choosing an item
                    // goes to SportsPlatformChoiceListener in mode 0 with both provider and
                    // detail.
                    if ("coros".equals(provider)) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        String title = LanguageStrings.localize(LanguageText.app, "COROS \u8d26\u53f7\u5730\u533a");
                        ((androidx.appcompat.app.e_2) builder.params).d = title;
                        builder.setItems(new String[] { LanguageStrings.localize(LanguageText.app, "\u4e2d\u56fd\u533a\uff08CN\uff09"), LanguageStrings.localize(LanguageText.app, "\u6b27\u6d32\u533a\uff08EU\uff09"), LanguageStrings.localize(LanguageText.app, "\u7f8e\u56fd\u533a\uff08US\uff09") }, new SportsPlatformChoiceListener(activity, provider, detail, 0));
                        // The cancel button is given no listener.
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                        activity.showDialog(builder.buildDialog());
                    } else if ("suunto".equals(provider)) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        String title = LanguageStrings.localize(LanguageText.app, "Suunto \u56fd\u9645\u533a\u53d7\u63a7\u9a8c\u8bc1");
                        ((androidx.appcompat.app.e_2) builder.params).d = title;
                        String message = LanguageStrings.localize(LanguageText.app,
                                "\u4ec5\u4f9b\u5df2\u83b7\u6279\u5408\u4f5c\u5e94\u7528\u7684\u56fd\u9645\u533a\u8d26\u53f7\u8054\u8c03\uff0c\u6388\u6743\u8bf7\u6c42\u56fa\u5b9a\u4f7f\u7528 global \u533a\u57df\u3002\u4e2d\u56fd\u533a\u8d26\u53f7\u5c1a\u672a\u5f00\u653e\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\u6216\u731c\u6d4b\u4e2d\u56fd\u533a\u7aef\u70b9\u3002\n\n\u5982\u679c\u5df2\u6709\u6388\u6743\uff0c\u70b9\u51fb\u7ee7\u7eed\u5c06\u5f00\u59cb\u91cd\u6388\u6743\u5e76\u6682\u505c\u65e7\u4e91\u8fde\u63a5\uff1b\u5373\u4f7f\u4e4b\u540e\u53d6\u6d88\u6d4f\u89c8\u5668\u6388\u6743\uff0c\u91cd\u65b0\u6388\u6743\u5b8c\u6210\u524d\u4ecd\u65e0\u6cd5\u62c9\u53d6\u3002\u5df2\u5bfc\u5165\u7684\u8fd0\u52a8\u8bb0\u5f55\u4fdd\u7559\u3002\n\n\u7ee7\u7eed\u540e\u4ecd\u9700\u5728\u5382\u5546\u9875\u9762\u786e\u8ba4\u6743\u9650\uff1b\u6210\u529f\u8fd4\u56de\u4e5f\u4e0d\u4ee3\u8868\u8bbe\u5907\u578b\u53f7\u3001\u5b9e\u9645\u8bb0\u5f55\u6216\u533a\u57df\u5df2\u5b8c\u6210\u6b63\u5f0f\u9a8c\u6536\u3002");
                        ((androidx.appcompat.app.e_2) builder.params).f = message;
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u7ee7\u7eed\u56fd\u9645\u533a\u6388\u6743"), new SportsPlatformChoiceListener(activity, provider, detail, 1));
                        activity.showDialog(builder.buildDialog());
                    } else {
                        // Every other provider skips the dialog and requests authorization at
                        // once, with null as the third argument.
                        activity.requestAuthorization(provider, detail, null);
                    }
                }
                return;
            }
            case 1: {
                SportsPlatformsActivity activity2 = this.activity;
                String provider2 = this.provider;
                String detail2 = this.detail;
                if (activity2.isSessionValid() && !activity2.syncing) {
                    DialogBuilder builder = new DialogBuilder(activity2);
                    // The title is a localized prefix, then detail, then a localized suffix added
                    // by TextJoiner.appendLocalized.
                    StringBuilder titleBuilder = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "\u62c9\u53d6 "))
                            .append(detail2);
                    String title = TextJoiner.appendLocalized(LanguageText.app, " \u8bb0\u5f55", titleBuilder);
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    // The message starts with an extra localized paragraph only for the "suunto"
                    // provider key. For other keys that part is the empty string, and the shared
                    // localized text is appended after it.
                    StringBuilder messageBuilder = new StringBuilder()
                            .append("suunto".equals(provider2)
                            ? LanguageStrings.localize(LanguageText.app,
                            "Suunto \u56fd\u9645\u533a\u5408\u4f5c\u8054\u8c03\uff1a\u4e2d\u56fd\u533a\u8d26\u53f7\u5c1a\u672a\u5f00\u653e\u3002\n\n")
                            : "");
                    String message = TextJoiner.appendLocalized(LanguageText.app,
                            "\u8bfb\u53d6\u5df2\u6388\u6743\u5e73\u53f0\u8fd1 7 \u5929\u53ef\u7528\u7684\u8dd1\u6b65\u4e0e\u9a91\u884c\u8bb0\u5f55\u5e76\u4fdd\u5b58\u5230\u5f53\u524d\u8d26\u53f7\uff0c\u91cd\u590d\u8bb0\u5f55\u4f1a\u8df3\u8fc7\u3002\u4e0d\u4f1a\u5b8c\u6210\u8dd1\u6b65\u4e13\u5c5e\u8bad\u7ec3\u8ba1\u5212\uff0c\u4e5f\u4e0d\u662f\u5b9e\u65f6\u8fd0\u52a8\u6570\u636e\u3002",
                            messageBuilder);
                    ((androidx.appcompat.app.e_2) builder.params).f = message;
                    builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                    // Confirming hands only the provider key, without detail, to
                    // SportsPlatformDialogListener in mode 0.
                    builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5f00\u59cb\u62c9\u53d6"), new SportsPlatformDialogListener(activity2, provider2, 0));
                    activity2.showDialog(builder.buildDialog());
                }
                return;
            }
            case 2: {
                SportsPlatformsActivity activity3 = this.activity;
                String provider3 = this.provider;
                String detail3 = this.detail;
                if (activity3.isSessionValid() && !activity3.syncing) {
                    DialogBuilder builder = new DialogBuilder(activity3);
                    // The title is a localized prefix joined to detail by plain string
                    // concatenation.
                    String title = LanguageStrings.localize(LanguageText.app, "\u65ad\u5f00 ") + detail3;
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    String message = LanguageStrings.localize(LanguageText.app,
                            "\u4ece \u8fd0\u52a8\u5927\u5e08 \u5220\u9664\u6b64\u5e73\u53f0\u7684\u6388\u6743\u4ee4\u724c\uff0c\u4fdd\u7559\u5df2\u5bfc\u5165\u8bb0\u5f55\u3002\u5382\u5546\u4fa7\u6388\u6743\u53ef\u53e6\u884c\u5728\u5382\u5546\u8d26\u53f7\u8bbe\u7f6e\u4e2d\u64a4\u9500\u3002");
                    ((androidx.appcompat.app.e_2) builder.params).f = message;
                    builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                    // Confirming calls SportsPlatformDialogListener in mode 1 with the provider
                    // key.
                    builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u65ad\u5f00"), new SportsPlatformDialogListener(activity3, provider3, 1));
                    activity3.showDialog(builder.buildDialog());
                }
                return;
            }
            default: {
                // This branch checks neither the session nor syncing. The picker receives
                // provider, detail and false.
                this.activity.showFilePicker(this.provider, this.detail, false);
                return;
            }
        }
    }
}
