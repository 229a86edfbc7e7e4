/*
 * Serves the patch map's keys as the installed patches, read live from the map held by reference.
 */
package com.garletia.patch.jmx;

import java.util.Map;
import java.util.Set;

public class PatchManagementService implements PatchManagementServiceMBean {
    Map patchDescriptors;

    public PatchManagementService(Map patchDescriptors) { this.patchDescriptors = patchDescriptors; }

    public Set getInstalledPatches() { return patchDescriptors.keySet(); }
}
