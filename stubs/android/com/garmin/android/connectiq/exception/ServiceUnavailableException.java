// Stand-in for the Garmin Connect IQ mobile SDK's ServiceUnavailableException: Garmin Connect is not reachable.
package com.garmin.android.connectiq.exception;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
