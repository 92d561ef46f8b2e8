package app.intercom;

/** One member of an intercom room: the user, the name shown, and whether the user is connected. */
public final class RoomMember {
    public final long userId;
    public final String displayName;
    public final boolean online;
    // The same values under the names the room screen reads them by.
    public final long id;
    public final String name;

    public RoomMember(long userId, String displayName, boolean online) {
        this.userId = userId;
        this.displayName = displayName;
        this.online = online;
        this.id = userId;
        this.name = displayName;
    }
}
