package gms.telemetry.client;

/** A connected client of the telemetry service; getService() gives its proxy. */
public final class ClientTelemetryClient {
    public final TelemetryService service;

    public ClientTelemetryClient(TelemetryService service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }
}
