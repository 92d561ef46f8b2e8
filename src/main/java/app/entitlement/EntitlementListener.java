/*
 * Receives the EntitlementResult computed for one requested AI feature.
 */
package app.entitlement;

public interface EntitlementListener {
    void onResult(EntitlementResult entitlementResult);
}
