/*
 * Unit of store work that runLocked runs while holding both locks.
 */
package app.jalvenor;

import java.io.IOException;

@FunctionalInterface
public interface JalvenorOperation {
    Object run() throws IOException;
}
