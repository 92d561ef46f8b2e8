/*
 * A Play services ApiException built directly from the given Status.
 */
package app.playservices;

import com.google.android.gms.common.api.Status;

public final class ApiStatusException extends com.google.android.gms.common.api.ApiException {
    public ApiStatusException(Status status) {
        super(status);
    }
}
