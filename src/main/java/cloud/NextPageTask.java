package cloud;

import com.example.relay_apk.ui.CloudRouteLibraryActivity;
import com.example.relay_apk.ui.IoCallable2;

import java.io.IOException;

/** Reads the page of the user's cloud routes that starts at the given offset. */
public final class NextPageTask implements IoCallable2 {
    public final int offset;
    public final CloudRouteLibraryActivity activity;

    public NextPageTask(int offset, CloudRouteLibraryActivity activity) {
        this.offset = offset;
        this.activity = activity;
    }

    @Override
    public Object run() throws IOException {
        return activity.cloudRouteClient.listRoutes(offset);
    }
}
