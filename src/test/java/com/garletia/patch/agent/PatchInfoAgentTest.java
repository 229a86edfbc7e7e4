/*
 * Checks that starting a Mule context registers the patch info MBean with the ids of the
 * descriptors set on PatchInfoAgent, and that disposing the context unregisters it.
 */
package com.garletia.patch.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.patch.PatchJars;
import com.garletia.patch.XmlPatchDescriptor;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.context.DefaultMuleContextFactory;

public class PatchInfoAgentTest
{

    @Test
    public void publishesInstalledPatchesUntilDisposed() throws Exception
    {
        Map descriptors = new HashMap();
        for (long id = 1; id <= 2; id++)
        {
            descriptors.put(id, new XmlPatchDescriptor(new ByteArrayInputStream(PatchJars.xml(1, id, null, null).getBytes("UTF-8"))));
        }
        // Set before the context is created and started.
        PatchInfoAgent.setPatchDescriptors(descriptors);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The wildcard domain matches the agent's MBean in any domain it registers under.
        ObjectName query = new ObjectName("*:name=Patch_Info_Agent");

        MuleContext context = new DefaultMuleContextFactory().createMuleContext();
        context.start();
        Set names = server.queryNames(query, null);
        assertEquals(1, names.size());
        assertEquals(new HashSet(Arrays.asList(1L, 2L)), server.getAttribute((ObjectName) names.iterator().next(), "InstalledPatches"));

        context.dispose();
        // An empty result shows the MBean is not left in the platform server for later tests.
        assertTrue(server.queryNames(query, null).isEmpty());
    }

}
