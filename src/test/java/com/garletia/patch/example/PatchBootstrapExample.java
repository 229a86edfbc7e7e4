package com.garletia.patch.example;

import com.garletia.patch.PatchManagementBootstrapLoader;
import com.garletia.patch.PatchManagementInitializer;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.mule.api.MuleContext;
import org.mule.context.DefaultMuleContextFactory;

/**
 * Does the part of the Mule enterprise bootstrap, which no registry serves: loads the patch jars of
 * -Dmule.home, reads their descriptors, then starts Mule, whose PatchInfoAgent publishes them over JMX.
 * Prints what was recorded and published, then stops. Not packed into the module's jar.
 */
public class PatchBootstrapExample
{

    public static void main(String[] args) throws Exception
    {
        // Jars are added first, since initialise reads descriptors through the context class
        // loader, by default the system class loader these jars join.
        new PatchManagementBootstrapLoader().load();
        // Descriptors are recorded before Mule starts, so the agent has them to publish.
        new PatchManagementInitializer().initialise();

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        MuleContext context = new DefaultMuleContextFactory().createMuleContext();
        context.start();

        System.out.println(PatchManagementInitializer.PATCH_LIST_PROPERTY + "="
                           + System.getProperty(PatchManagementInitializer.PATCH_LIST_PROPERTY));
        for (Iterator i = server.queryNames(new ObjectName("*:name=Patch_Info_Agent"), null).iterator(); i.hasNext();)
        {
            ObjectName name = (ObjectName) i.next();
            System.out.println(name + " InstalledPatches=" + server.getAttribute(name, "InstalledPatches"));
        }
        // Disposing stops Mule and unregisters the agent's bean.
        context.dispose();
    }

}
