package tianditu;

/** A call run on a connected service client; the result goes to the given task source. */
public interface RemoteAction {
    void accept(Object client, Object result);
}
