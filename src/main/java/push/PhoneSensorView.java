package push;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.push.PushSettingsActivity;

/**
 * The devices page's "messages and reminders" card: this phone's push status
 * (RemotePushManager.describeStatus, refreshed by the page on resume) and a button to the push
 * settings.
 */
public final class PhoneSensorView extends LinearLayout {
    public final TextView statusText;

    public PhoneSensorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        statusText = new TextView(context);
        statusText.setText(RemotePushManager.describeStatus(context));
        addView(statusText);
        Button settings = new Button(context);
        settings.setAllCaps(false);
        settings.setText(app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app, "推送设置"));
        settings.setOnClickListener(view -> context.startActivity(new Intent(context, PushSettingsActivity.class)));
        addView(settings);
    }
}
