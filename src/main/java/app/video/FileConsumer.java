package app.video;

import java.io.File;

/** Receives a file that a share step has finished writing. */
public interface FileConsumer {
    void accept(File file);
}
