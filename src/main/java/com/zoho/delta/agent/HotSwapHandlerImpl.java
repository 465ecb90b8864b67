/*
 * Answers the patch installer's hot-swap callbacks: the pre/post and revert hooks do nothing, and
 * a patch upgrade is allowed only when the auto-upgrade settings map holds Boolean true under
 * "isHotswapEnabled".
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.calvodex.au.SDAutoUpgradeUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HotSwapHandlerImpl implements HotSwapHandler {
	@Override
	public void preInvoke() {
	}

	@Override
	public void postInvoke() {
	}

	@Override
	public void revertPreInvoke(Throwable error) {
	}

	@Override
	public void revertPostInvoke(Throwable error) {
	}

	@Override
	public boolean allowPatchUpgrade(XmlData xmlData) {
		boolean isHotSwapEnabled = false;
		try {
			HashMap<String, Object> auSettingsHashmap = SDAutoUpgradeUtil.getInstance().getAuSettingsHashmap();
			if(!auSettingsHashmap.isEmpty()) {
				// A missing or null entry gives false; a non-Boolean value throws
				// ClassCastException.
				isHotSwapEnabled = Boolean.TRUE.equals((Boolean)auSettingsHashmap.get("isHotswapEnabled"));
			}
			return isHotSwapEnabled;
		} catch (Exception e) {
			Logger.getLogger("DeltaAgent").log(Level.SEVERE,e.getMessage(),e);
			// Errors are logged, then rethrown unchecked rather than reported as false.
			throw new RuntimeException(e);
		}
	}
}
