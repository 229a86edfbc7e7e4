/*
 * Stand-in for the Java 8 system class loader, a URLClassLoader, that Mule's standalone bootstrap relies on:
 * MuleBootstrapUtils.addLibrariesToClasspath adds jars to the system class loader through URLClassLoader.addURL.
 * Named by -Djava.system.class.loader=jvm.UrlSystemClassLoader on Java 9 and later. Not packed into the module's jar.
 */
package jvm;

import java.net.URL;
import java.net.URLClassLoader;

public class UrlSystemClassLoader extends URLClassLoader
{

    public UrlSystemClassLoader(ClassLoader parent)
    {
        super(new URL[0], parent);
    }

}
