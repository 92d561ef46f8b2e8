/*
 * Contract for one file-system job whose result or IOException comes back from run().
 */
package app.codec;

import java.io.IOException;

public interface IoAction {
    Object run() throws IOException;
}
