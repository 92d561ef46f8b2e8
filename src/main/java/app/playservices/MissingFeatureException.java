/*
 * An UnsupportedOperationException that names the missing Play services Feature in its message.
 */
package app.playservices;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        // String.valueOf turns a null feature into "null", giving the message "Missing null".
        String featureText = String.valueOf(this.feature);
        return "Missing " + featureText;
    }
}
