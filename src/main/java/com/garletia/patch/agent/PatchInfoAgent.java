/*
 * Publishes the installed patch names as a JMX MBean inside a Mule agent lifecycle. The static
 * patch map, set through setPatchDescriptors, is wrapped in a PatchManagementService when
 * initialise runs. That MBean is then registered on the first MBean server in the JVM, under a
 * name built from the context's JMX domain. Any earlier registration under that name is replaced,
 * dispose removes the registration again, and start and stop do nothing.
 */
package com.garletia.patch.agent;

import com.garletia.patch.jmx.PatchManagementService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.AbstractAgent;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.i18n.CoreMessages;
import org.mule.module.management.i18n.ManagementMessages;
import org.mule.module.management.support.AutoDiscoveryJmxSupportFactory;
import org.mule.module.management.support.JmxSupport;
import org.mule.module.management.support.JmxSupportFactory;

/**
 * Publishes the installed patches through JMX.
 */
public class PatchInfoAgent extends AbstractAgent
{

    private final static String NAME = "Patch Info Agent";

    private MBeanServer mBeanServer;

    private ObjectName agentName;

    private JmxSupportFactory jmxSupportFactory;
    private JmxSupport jmxSupport;

    /**
     * Shared by every instance and empty by default, so initialise works without a setter call;
     * the MBean keeps the map reference held at initialise time, so a later setter call does not
     * reach an already registered MBean.
     */
    private static Map patchDescriptors = Collections.emptyMap();

    protected static final Log logger = LogFactory.getLog(PatchInfoAgent.class);

    public static void setPatchDescriptors(Map patchDescriptors) {
        PatchInfoAgent.patchDescriptors = patchDescriptors;
    }

    public PatchInfoAgent()
    {
        super(NAME);
        jmxSupportFactory = AutoDiscoveryJmxSupportFactory.getInstance();
        // The support chosen here supplies the domain name and ObjectName parsing used in
        // initialise.
        jmxSupport = jmxSupportFactory.getJmxSupport();
    }

    public String getDescription()
    {
        return "Enterprise Bootstrap Modules Info Agent";
    }

    public void initialise() throws InitialisationException
    {
        // A null agent id asks for every MBean server created through MBeanServerFactory in this
        // JVM.
        List servers = MBeanServerFactory.findMBeanServer(null);
        if (servers.isEmpty())
        {
            throw new InitialisationException(ManagementMessages.noMBeanServerAvailable(), this);
        }
        try
        {
            mBeanServer = (MBeanServer) servers.get(0);

            Object mbean = new PatchManagementService(patchDescriptors);

            // For example, "Patch Info Agent" becomes "Patch_Info_Agent", giving
            // "<domain>.Module:name=Patch_Info_Agent".
            String name = NAME.replace(' ', '_');
            agentName = jmxSupport.getObjectName(jmxSupport.getDomainName(muleContext) + ".Module:name=" + name);
            // An existing MBean under the name, such as one left by an earlier initialise, is
            // removed first, because registering a taken name fails.
            if (mBeanServer.isRegistered(agentName))
            {
                mBeanServer.unregisterMBean(agentName);
            }
            mBeanServer.registerMBean(mbean, agentName);
        }
        catch (Exception e)
        {
            // Any JMX or naming failure is reported as an initialisation failure of this agent.
            throw new InitialisationException(CoreMessages.failedToStart(getName()), e, this);
        }
    }

    protected void unregisterMBeansIfNecessary()
            throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException
    {
        // mBeanServer and agentName stay null if initialise never ran or failed early, so both are
        // checked before unregistering.
        if ((mBeanServer != null) && (agentName != null) && (mBeanServer.isRegistered(agentName)))
        {
            mBeanServer.unregisterMBean(agentName);
        }
    }

    protected void unregisterMeQuietly()
    {
        try
        {
            // Removes this agent from the context registry by its name; a MuleException here is
            // ignored.
            this.muleContext.getRegistry().unregisterAgent(this.getName());
        }
        catch (MuleException e)
        {
            // Muted
        }
    }

    public void start() throws MuleException
    {
    }

    public void stop() throws MuleException
    {
    }

    public void dispose()
    {
        try
        {
            // Failures are logged rather than thrown, so dispose always returns normally.
            unregisterMBeansIfNecessary();
        }
        catch (Exception e)
        {
            logger.error("Couldn't unregister MBeans", e);
        }
    }

    public void registered()
    {
    }

    public void unregistered()
    {
    }

}
