/*
 * Standard MBean interface; JMX exposes its getter as the read-only InstalledPatches attribute.
 */
package com.garletia.patch.jmx;

import java.util.Set;

public interface PatchManagementServiceMBean {
    public Set getInstalledPatches();
}
