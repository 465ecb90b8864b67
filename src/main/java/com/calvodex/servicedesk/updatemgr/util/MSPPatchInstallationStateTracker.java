/*
 * Sets the inherited tracker's build number, patch version and build-type mode in a static
 * initializer.
 */
package com.calvodex.servicedesk.updatemgr.util;

public class MSPPatchInstallationStateTracker extends SDPatchInstallationStateTracker
{
	static
	{
		ppmBuildNo = Integer.parseInt("15130");
		patchVersion = Integer.parseInt("0");
		buildType = "BASED_ON_BUILD_NUMBER";
	}
	
}
