package com.example.relay_apk.push;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.RequestCallback;
import app.task.SwitchTask;

import com.example.relay_apk.ui.CallbackAdapter;

import push.InsetsPaddingListener;
import push.PushStateStore;
import push.RemotePushManager;

/**
 * Opens one remote push: reloads its content for the current registration on the push executor
 * and shows it, with a way into the coach, or a note when it no longer applies.
 */
public class PushOpenActivity extends AppCompatActivity {
    /** The request code of the pending intent that opens this screen from a notification. */
    public static final int requestCode = 4107;
    public static final int NO_REQUEST = -1;

    public CallbackAdapter budget;
    /** The registration the push is checked against, read once when the screen opens. */
    public RequestCallback registry, binding, pushConfig;
    public TextView bodyView, messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyView = messageView = new TextView(this);
        bodyView.setText(LanguageStrings.localize(LanguageText.app, "正在联网核对这条关怀…"));
        content.addView(bodyView);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        content.addView(actions);
        setContentView(scroll);
        budget = new CallbackAdapter(0);
        ViewCompat.setOnApplyWindowInsetsListener(scroll, new InsetsPaddingListener(scroll, 0));

        PushStateStore store = new PushStateStore(this);
        registry = binding = pushConfig = store.loadRegistration();
        String pushId = getIntent().getStringExtra("push_id");
        if (registry == null || pushId == null) {
            messageView.setText(LanguageStrings.localize(LanguageText.app,
                    "这条关怀已变化、已过期或暂时无法联网核对，请返回本人教练页。"));
            return;
        }
        RemotePushManager.executor.execute(new SwitchTask(this, pushId, store, actions, 9));
    }
}
