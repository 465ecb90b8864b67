// Stand-in for the update manager's hot-swap hook interface: only the members this code calls.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface HotSwapHandler {
    void preInvoke();

    void postInvoke();

    void revertPreInvoke(Throwable error);

    void revertPostInvoke(Throwable error);

    boolean allowPatchUpgrade(XmlData xmlData);
}
