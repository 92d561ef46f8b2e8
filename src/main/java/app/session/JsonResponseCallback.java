package app.session;

/** A JsonCallback2 under the name the plan callbacks implement it by. */
public interface JsonResponseCallback extends JsonCallback2 {
}
