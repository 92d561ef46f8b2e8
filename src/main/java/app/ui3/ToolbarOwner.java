/*
 * Interface adding a getToolbar accessor to the interface it extends.
 */
package app.ui3;

import androidx.appcompat.widget.t_2;
import androidx.lifecycle.u_2;

public interface ToolbarOwner extends u_2 {
    t_2 getToolbar();
}
