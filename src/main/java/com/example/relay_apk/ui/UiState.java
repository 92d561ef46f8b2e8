package com.example.relay_apk.ui;

/**
 * What a screen's view model publishes: its status ("loading", "ready", "legacy", "validating",
 * "error", "invalid"), the data it loaded, a message for the user and a kind code. title carries
 * the status too, under the name some observers read it by.
 */
public final class UiState {
    public final String status;
    public final String title;
    public final Object data;
    public final String message;
    public final int kind;

    public UiState(String status, Object data, String message, int kind) {
        this.status = status;
        this.title = status;
        this.data = data;
        this.message = message;
        this.kind = kind;
    }
}
