package gms.telemetry.client;

/** A connected client of the notification service; getService() gives its proxy. */
public final class ClientNotificationClient {
    public final NotificationService service;

    public ClientNotificationClient(NotificationService service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }
}
