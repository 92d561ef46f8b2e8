/*
 * AsyncTimeout that closes its socket when the timeout fires and reports timeouts as
 * SocketTimeoutException with the message "timeout".
 */
package okio.bytes;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SocketCloser extends AsyncTimeout {
    public final Socket socket;

    public SocketCloser(Socket socket) {
        this.socket = socket;
    }

    public final IOException newTimeoutException(IOException cause) {
        SocketTimeoutException ioe = new SocketTimeoutException("timeout");
        // The cause is attached only when one is given.
        if (cause != null) {
            ioe.initCause(cause);
        }
        return ioe;
    }

    @Override
    public final void timedOut() {
        try {
            socket.close();
        } catch (Exception e) {
            Logger logger = Internal.logger;
            Level level = Level.WARNING;
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to close timed out socket ");
            sb.append(socket);
            logger.log(level, sb.toString(), (Throwable) e);
        } catch (AssertionError e2) {
            if (Util.isAndroidGetsocknameError(e2)) {
                Logger logger2 = Internal.logger;
                Level level2 = Level.WARNING;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Failed to close timed out socket ");
                sb2.append(socket);
                logger2.log(level2, sb2.toString(), (Throwable) e2);
                return;
            }
            throw e2;
        }
    }
}
