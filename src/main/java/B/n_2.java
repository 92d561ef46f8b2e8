package B;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A notification builder under its shrunk name: e the title, f the text, g the tap intent, t the
 * notification whose icon is set directly; a() builds it through the served NotificationCompat.
 */
public final class n_2 {
    public final Context a0;
    public final String channelId;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public final Notification t = new Notification();
    private int flags;

    public n_2(Context context, String channelId) {
        this.a0 = context;
        this.channelId = channelId;
    }

    /** Text longer than 5120 characters is cut, as the platform does. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Sets or clears a notification flag (16 is auto-cancel). */
    public void c(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public Notification a() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(a0, channelId)
                .setSmallIcon(t.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Notification notification = builder.build();
        notification.flags |= flags;
        return notification;
    }
}
