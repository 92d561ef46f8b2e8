/*
 * Reports completion either as success or as a failure carrying an error message.
 */
package app.workout;

public interface ResultCallback2 {
    void onSuccess();
    void onError2(String error);
}
