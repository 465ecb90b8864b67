// Stand-in for the update manager's install phases: only the members this code calls.
package com.adventnet.tools.update.installer;

/** The phases of a patch install, in the order the update manager goes through them. */
public enum PatchInstallationState {
    PATCH_VALIDATION_COMPLETED,
    PATCH_VALIDATION_FAILED,
    PRE_PROCESSOR_EXECUTION_STARTED,
    PRE_PROCESSOR_EXECUTION_FAILED,
    FILE_BACKUP_STARTED,
    FILE_UPDATE_STARTED,
    FILE_UPDATE_COMPLETED,
    POST_PROCESSOR_EXECUTION_STARTED,
    POST_PROCESSOR_EXECUTION_FAILED,
    PATCH_INSTALLATION_COMPLETED
}
