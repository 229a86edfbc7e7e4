/*
 * Stand-in for the Mule enterprise bootstrap's AbstractBootstrapModuleInitializer, which no registry serves.
 * The bootstrap calls initialise() on each module initializer, after the loaders and before Mule starts.
 * Not packed into the module's jar.
 */
package org.mule.module.boot.extra;

import org.mule.api.lifecycle.Initialisable;

public abstract class AbstractBootstrapModuleInitializer implements Initialisable
{

}
