/*
 * Stand-in for the Mule enterprise bootstrap's BootstrapModuleLoader, which no registry serves.
 * The bootstrap calls load() on each module loader before Mule starts. Not packed into the module's jar.
 */
package org.mule.module.boot.extra;

import java.lang.reflect.InvocationTargetException;

public interface BootstrapModuleLoader
{

    void load() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

}
