// Stand-in for the Garmin Connect IQ mobile SDK's InvalidStateException: the SDK was used before it was ready.
package com.garmin.android.connectiq.exception;

public class InvalidStateException extends Exception {
    public InvalidStateException(String message) {
        super(message);
    }
}
