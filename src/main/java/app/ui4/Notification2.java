package app.ui4;

/** One message of the notification feed, newest first by id; read once it has a read time. */
public final class Notification2 {
    public final long id;
    public final String category;
    public final String title;
    public final String body;
    public final String action;
    public final String createdAt;
    public final boolean read;
    /** The same as read and action, under the names the feed's click handling uses. */
    public final boolean isRead;
    public final String deepLink;
    /** The paging cursor of this message: the next page starts after its id. */
    public final long cursor;

    public Notification2(long id, String category, String title, String body, String action, String createdAt, boolean read) {
        this.id = id;
        this.category = category;
        this.title = title;
        this.body = body;
        this.action = action;
        this.createdAt = createdAt;
        this.read = read;
        this.isRead = read;
        this.deepLink = action;
        this.cursor = id;
    }
}
