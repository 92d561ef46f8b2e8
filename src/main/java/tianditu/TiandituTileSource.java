package tianditu;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

/**
 * A small value holder read by cast from its six slots. The sports-file import keeps the file bytes
 * (client), file name (permission), provider (listener), source label (activeCalls), sport
 * (executor) and FIT-only flag (closed); the Apple Watch review card keeps the review state
 * (listener), version (client), build (permission), submitted and checked times (activeCalls,
 * executor) and whether the values are the last cached ones (closed).
 */
public final class TiandituTileSource {
    public final Object client;
    public final Object permission;
    public final Object listener;
    public final Object activeCalls;
    public final Object executor;
    public final boolean closed;

    public TiandituTileSource(Object client, Object permission, Object listener, Object activeCalls,
                              Object executor, boolean closed) {
        this.client = client;
        this.permission = permission;
        this.listener = listener;
        this.activeCalls = activeCalls;
        this.executor = executor;
        this.closed = closed;
    }

    /** The shown text of an App Store review state; an unknown state is shown as it is. */
    public static String describeStatus(String state) {
        switch (state == null ? "" : state) {
            case "READY_FOR_SALE":
            case "READY_FOR_DISTRIBUTION":
                return "已上架";
            case "ACCEPTED":
            case "PENDING_APPLE_RELEASE":
            case "PENDING_DEVELOPER_RELEASE":
                return "审核通过，等待发布";
            case "WAITING_FOR_REVIEW":
                return "等待审核";
            case "IN_REVIEW":
                return "审核中";
            case "PREPARE_FOR_SUBMISSION":
                return "准备提交";
            case "DEVELOPER_REJECTED":
            case "INVALID_BINARY":
            case "METADATA_REJECTED":
            case "REJECTED":
                return "审核未通过";
            case "REMOVED_FROM_SALE":
                return "已下架";
            case "":
                return "状态未知";
            default:
                return state;
        }
    }

    /** An ISO-8601 instant as local "yyyy-MM-dd HH:mm"; null when empty or unreadable. */
    public static String formatTime(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                    .format(Date.from(Instant.parse(iso)));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
