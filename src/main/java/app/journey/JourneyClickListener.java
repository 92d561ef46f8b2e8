/*
 * Handles the journey screen's buttons, one listener per button, with kind choosing the action;
 * every branch works directly on JourneyActivity's fields and helpers. Kind 1 builds a session
 * picker from allItems, and kind 4 starts the camera flow by queuing a capture, recording an
 * import step and requesting the camera permission, whose answer JourneyCallback receives. Kind 6
 * asks for confirmation before deleting the selected items, and kind 7 opens the film screen for
 * one to four photos from a single session.
 */
package app.journey;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import app.plan.JourneyStep;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.ui.RunPhotoGalleryActivity;

import androidx.appcompat.app.e_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class JourneyClickListener implements View.OnClickListener {
    public final int kind;
    public final JourneyActivity activity;

    public JourneyClickListener(JourneyActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        JourneyActivity b = this.activity;
        switch (kind) {
            case 0 -> b.finish();
            case 1 -> {
                LinkedHashMap<String, JourneyMediaItem> sessions = new LinkedHashMap<>();
                // LinkedHashMap with putIfAbsent keeps the first item seen for each session, in
                // allItems order, and uses it to label that session.
                for (JourneyMediaItem item : b.allItems) sessions.putIfAbsent(item.sessionId, item);
                ArrayList<String> sessionIds = new ArrayList<>(sessions.keySet());
                String[] labels = new String[sessionIds.size() + 1];
                // Slot 0 is the all-sessions choice, so label i + 1 belongs to sessionIds.get(i)
                // and the option listener gets both lists to map a pick back.
                labels[0] = "全部本人会话";
                for (int i = 0; i < sessionIds.size(); i++) {
                    JourneyMediaItem item = sessions.get(sessionIds.get(i));
                    // A positive capturedAt picks the first prefix. The shown time falls back from
                    // relativeHeight to recordedAt to captureSequence: relativeHeight 0 with
                    // recordedAt 5000 formats 5000.
                    labels[i + 1] = (item.capturedAt > 0 ? "运动会话 · " : "独立旅程 · ") + JourneyActivity.formatTimestamp(item.relativeHeight > 0 ? item.relativeHeight : item.recordedAt > 0 ? item.recordedAt : item.captureSequence);
                }
                DialogBuilder dialog = new DialogBuilder(b);
                ((e_2) dialog.params).d = LanguageStrings.localize(LanguageText.app, "选择本人旅程");
                dialog.setItems(labels, new DialogOptionListener(b, sessionIds, sessions, labels, 0));
                dialog.show();
            }
            case 2 -> b.startImport(false);
            case 3 -> b.startImport(true);
            case 4 -> {
                // Ignored while the screen is not interactive, a capture is pending or a
                // permission request is outstanding, so repeated taps start nothing.
                if (!b.getInteractive() || b.capturePending || b.permissionInFlight) return;
                b.queuedCapture = b.createPendingCapture("phone_camera");
                String owner = b.sessionId;
                String account = b.accountId;
                String key = b.snapshotKey();
                // The field is incremented first and the new value is stored, so each camera
                // attempt gets a fresh, larger version.
                long version = b.snapshotVersion += 1L;
                b.importState = new JourneyStep(version, owner, account, key);
                b.snapshotActive = false;
                // Both flags are set before launching so taps during the permission dialog return
                // early above; the catch undoes them if launch throws.
                b.permissionInFlight = true;
                b.capturePending = true;
                try {
                    b.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                } catch (RuntimeException ignored) {
                    b.permissionInFlight = false;
                    b.resetSnapshot();
                    b.setStatus("无法请求相机权限，请重试");
                }
            }
            case 5 -> b.requestGlassesPhoto();
            case 6 -> {
                // Deletion needs a selection, no capture in progress and a still-valid session.
                if (b.selectedKeys.isEmpty() || b.capturePending || !b.isSessionValid()) return;
                ArrayList<JourneyMediaItem> selected = new ArrayList<>();
                // Only selected items still present in the current filter are counted and passed
                // on, so the title's count matches what is deleted.
                for (JourneyMediaItem item : b.filterEntries()) if (b.selectedKeys.contains(item.mediaKey)) selected.add(item);
                DialogBuilder dialog = new DialogBuilder(b);
                StringBuilder title = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "删除选中的 ")).append(selected.size());
                ((e_2) dialog.params).d = TextJoiner.appendLocalized(LanguageText.app, " 个真实素材？", title);
                ((e_2) dialog.params).f = LanguageStrings.localize(LanguageText.app, "只删除当前账号在本机的这些素材，不删除手机原相册。删除后无法在本应用恢复。");
                dialog.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                dialog.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认删除"), new DialogActionListener(b, 0, selected));
                dialog.show();
            }
            case 7 -> {
                ArrayList<JourneyMediaItem> selected = new ArrayList<>();
                for (JourneyMediaItem item : b.filterEntries()) if (b.selectedKeys.contains(item.mediaKey)) selected.add(item);
                // Accepts one to four items; five selected items, or none, only set a status
                // message.
                if (selected.isEmpty() || selected.size() > 4) {
                    b.setStatus("请选择同一会话的1至4张真实照片"); return;
                }
                String sessionId = selected.get(0).sessionId;
                // Any video, or any photo from a different session than the first, rejects the
                // whole selection.
                for (JourneyMediaItem item : selected) if (item.isVideo() || !sessionId.equals(item.sessionId)) { b.setStatus("照片影片只接受同一会话的照片；真实录像请直接播放或分享"); return; }
                ArrayList<String> keys = new ArrayList<>();
                for (JourneyMediaItem item : selected) keys.add(item.mediaKey);
                // The film screen receives the owner namespace and the chosen media keys in
                // selection order.
                b.startActivity(new Intent(b, JourneyFilmActivity.class).putExtra("owner_namespace", b.sessionId).putStringArrayListExtra("media_keys", keys));
            }
            default -> b.startActivity(new Intent(b, RunPhotoGalleryActivity.class).putExtra("owner_namespace", b.sessionId));
        }
    }
}
