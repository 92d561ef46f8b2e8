/*
 * Accepts a shared FIT file and forwards it to SportsPlatformsActivity. Before forwarding, it
 * checks for no restored state, a loaded account, accepted consent, a FIT MIME type, a granted
 * read permission and a single URI that agrees across the stream extra, data and clip. Each
 * rejection goes through show(), which toasts and finishes.
 */
package com.example.relay_apk.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.plan.TrainingPlanUtils;
import app.session.SessionManager;
import app.session.Account;

import java.util.Locale;

public final class SportsFileIntakeActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // A non-null bundle means the activity was recreated, so the import is refused and must be
        // shared again.
        if (b != null) {
            show("请重新分享文件，不会恢复尚未确认的导入");
            return;
        }
        SessionManager session = new SessionManager(this);
        Account account = Account.load(session);
        if (account == null) {
            show("请先登录运动大师本人账号，再重新打开 FIT 文件");
            return;
        }
        if (RunShareHelper.needsConsentAccepted(this)) {
            show("请先在运动大师确认隐私说明，再重新打开 FIT 文件");
            return;
        }
        try {
            Intent i = getIntent();
            Object extra;
            // Before API 34 the untyped getter is used, and a non-Uri value is dropped so the cast
            // below cannot fail.
            if (Build.VERSION.SDK_INT >= 34) {
                extra = i.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
            } else {
                extra = i.getParcelableExtra("android.intent.extra.STREAM");
                if (!(extra instanceof Uri)) {
                    extra = null;
                }
            }
            Uri u = (Uri) extra;
            Uri d = i.getData();
            ClipData clip = i.getClipData();
            int n = clip == null ? 0 : clip.getItemCount();
            Uri item = n == 1 ? clip.getItemAt(0).getUri() : null;
            // A lone clip item carrying an intent, text or HTML is rejected.
            if (clip != null && n == 1
                    && (clip.getItemAt(0).getIntent() != null
                    || clip.getItemAt(0).getText() != null
                    || clip.getItemAt(0).getHtmlText() != null)) {
                show("请选择单个可读取的 FIT 文件");
                return;
            }
            String action = i.getAction();
            String t = i.getType();
            String stream = u == null ? null : u.toString();
            String data = d == null ? null : d.toString();
            String clipItem = item == null ? null : item.toString();
            boolean readable = (i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
            String own = getPackageName() + ".fileprovider";
            boolean fit = false;
            // The type is lowercased with Locale.ROOT, so case differences still match. A null
            // type matches nothing.
            for (String m : RunShareHelper.FIT_MIME_TYPES)
                if (m.equals(t == null ? null : t.toLowerCase(Locale.ROOT))) {
                    fit = true;
                    break;
                }
            if (!fit || !readable || n < 0 || n > 1) {
                show("请选择单个获读权限的 FIT 文件；也可从设备页导入");
                return;
            }
            // SEND needs a stream extra that equals any data URI present. VIEW needs a data URI
            // and no stream, and that data URI is what gets checked.
            if (Intent.ACTION_SEND.equals(action)) {
                if (stream == null || (data != null && !stream.equals(data))) {
                    show("请选择单个获读权限的 FIT 文件；也可从设备页导入");
                    return;
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                if (data == null || stream != null) {
                    show("请选择单个获读权限的 FIT 文件；也可从设备页导入");
                    return;
                }
                stream = data;
            } else {
                show("请选择单个获读权限的 FIT 文件；也可从设备页导入");
                return;
            }
            if (!RunShareHelper.isContentUriOutside(stream, own)
                || (n != 0 && !stream.equals(clipItem))) {
                show("请选择单个获读权限的 FIT 文件；也可从设备页导入");
                return;
            }
            if (!Intent.ACTION_SEND.equals(i.getAction())) u = d;
            // The account is re-checked just before forwarding, so a switch during the checks
            // stops the import.
            if (!account.isCurrent(session)) {
                show("账号已变化，请重新分享文件");
                return;
            }
            // The login authority leaves only as a SHA-256 hex digest. Read access is re-granted
            // through both the flag and the ClipData.
            Intent intent = new Intent(this, SportsPlatformsActivity.class)
                .putExtra("fpsr.fit.intake_uri", u)
                .putExtra("fpsr.fit.owner", account.owner)
                .putExtra("fpsr.fit.login_authority",
                    TrainingPlanUtils.sha256Hex(account.loginAuthority))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("FIT file", u));
            startActivity(intent);
            finish();
        } catch (Exception e) { show("文件分享内容无效，请重新选择 FIT 文件"); }
    }
    public final void show(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
        finish();
    }
}
