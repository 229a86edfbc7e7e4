/*
 * Gathers patch descriptors from patch jars on the context class loader, checks them against each
 * other and hands the result to PatchInfoAgent. initialise() looks up two resources, the
 * descriptor package path and the XML descriptor name; each lookup yields jar URLs that
 * extractPatchesInfo turns into files, and each new jar is opened once to find one descriptor,
 * either an XML file or a compiled class implementing PatchDescriptor. Every descriptor found is
 * stored by id in patchDescriptors and appended to a system property; the compatibility check then
 * runs over the full map before the map reaches the agent.
 */
package com.garletia.patch;

import com.garletia.patch.agent.PatchInfoAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.boot.extra.AbstractBootstrapModuleInitializer;

/**
 * Populates defaults for patch JMX agent.
 *
 */
public class PatchManagementInitializer extends AbstractBootstrapModuleInitializer {

  /**
   * System property holding the loaded patch ids, comma separated.
   */
  public static final String PATCH_LIST_PROPERTY = "mule.patches.list";
  public static final String PATCH_DESCRIPTORS_PROPERTY = "patch.descriptors";

  /**
   * Package name as a resource path, used both for the classpath lookup and to pick class entries
   * inside jars.
   */
  private static final String PATCH_DESCRIPTOR_PACKAGE = PatchManagementInitializer.class.getPackage().getName()
      .replace('.', '/');
  
  private static final String PATCH_XML_DESCRIPTOR = "patch-descriptor.xml";

  /**
   * Descriptors keyed by their id; a second descriptor with the same id replaces the first.
   */
  private Map patchDescriptors;
  /**
   * Jars already read, so a jar returned by both resource lookups is read only once.
   */
  private Set processedJars = new HashSet();

  private static Log logger = LogFactory.getLog(PatchManagementInitializer.class);

  public void initialise() throws InitialisationException {
    logger.debug("Initializing patch management");
    
    // A new map per call, so descriptors from an earlier initialise() are not kept, while
    // processedJars is not reset.
    patchDescriptors = new HashMap();

    try {
      Enumeration urls = Thread.currentThread().getContextClassLoader().getResources(PATCH_DESCRIPTOR_PACKAGE);
      extractPatchesInfo(urls);
      urls = Thread.currentThread().getContextClassLoader().getResources(PATCH_XML_DESCRIPTOR);
      extractPatchesInfo(urls);
    } catch (IOException e) {
      // If the lookup fails, neither the compatibility check nor the agent update takes place.
      return;
    }

    checkPatchesCompatibility();

    PatchInfoAgent.setPatchDescriptors(patchDescriptors);
  }

  private void extractPatchesInfo(Enumeration urls) {
    while (urls.hasMoreElements()) {
      URL purl = (URL) urls.nextElement();
      String urlPath = purl.getFile();
      try {
        // Decode the format URLencoding
        urlPath = URLDecoder.decode(urlPath, "UTF-8");
        // Strip off the "file:" prefix and the potential "!" trailer.
        if (urlPath.startsWith("file:"))
          urlPath = urlPath.substring(5);
        // For a URL such as "jar:file:/x/patch-a.jar!/com/garletia/patch", getFile() gives
        // "file:/x/patch-a.jar!/...", which is cut to "/x/patch-a.jar".
        if (urlPath.indexOf('!') > 0)
          urlPath = urlPath.substring(0, urlPath.indexOf('!'));
        // Get the canonical file name from the path
        File file = new File(urlPath).getCanonicalFile();

        // Only plain files whose name starts with "patch" in any case are read; the file is marked
        // processed only after a successful read.
        if (file.getName().toLowerCase().startsWith("patch") && !file.isDirectory() && !processedJars.contains(file)) {
          loadDescriptorFromJar(file);
          processedJars.add(file);
        }

      } catch (IOException ioe) {
        throw new RuntimeException("Failed to read patch jar: " + urlPath, ioe);
      }
    }
  }

  /**
   * Check that the list of patches is compatible with the patch set.
   */
  private void checkPatchesCompatibility() {
    PatchDescriptor pd;
    for (Iterator itr = patchDescriptors.values().iterator(); itr.hasNext();) {
      pd = (PatchDescriptor) itr.next();

      if (pd.getIncompatiblePatches() != null) {
        // Fails if this patch names as incompatible any id that is currently loaded; ids are
        // compared with equals, so they must be of the same type as the map keys.
        Collection incompat = CollectionUtils.intersection(pd.getIncompatiblePatches(), patchDescriptors.keySet());
        if (!incompat.isEmpty()) {
          throw new RuntimeException("Patch with id=" + pd.getId() + " is incompatible with patches: " + incompat);
        }
      }

      if (pd.getRequiredPatches() != null) {
        // Ids this patch needs that are not loaded; e.g. requires [3, 5] with {3, 7} loaded leaves
        // [5] and the error is thrown.
        Collection missingPatches = CollectionUtils.subtract(pd.getRequiredPatches(), patchDescriptors.keySet());
        if (!missingPatches.isEmpty()) {
          throw new RuntimeException("Patch with id=" + pd.getId() + " requires patches: " + missingPatches);
        }
      }

    }
  }

  private void loadDescriptorFromJar(File jarfile) throws IOException {
    logger.debug("Extracting descriptor from patch: file=" + jarfile.getName());
    JarInputStream jarStream = new JarInputStream(new FileInputStream(jarfile));
    try {
      JarEntry entry;
      while ((entry = jarStream.getNextJarEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        String name = entry.getName();
        try {
          if(name.equalsIgnoreCase(PATCH_XML_DESCRIPTOR)) {
            logger.debug("Found xml descriptor");
            // The parser reads from the stream positioned at this entry's content; the break keeps
            // one descriptor per jar.
            addPatchDescriptor(new XmlPatchDescriptor(jarStream));
            break;
          }
          // Class entries outside the descriptor package and all non-class files are skipped.
          if (!name.startsWith(PATCH_DESCRIPTOR_PACKAGE) || !name.endsWith(".class")) {
            continue; // ... other files of no interest
          }
          // The buffer is sized from the entry's recorded size and its backing array is used as
          // the class bytes.
          ByteBuffer bb = ByteBuffer.allocate((int) entry.getSize());
          Channels.newChannel(jarStream).read(bb);
          byte[] classBytes = bb.array();

          PatchDescriptor pd = extractDescriptor(name, classBytes);
          if (pd == null) {
            // A class that is not a concrete PatchDescriptor leaves the scan running over later
            // entries.
            continue; // ... class doesn't implement descriptor inf
          }
          logger.debug("Found class descriptor");
          addPatchDescriptor(pd);
          break;
        } catch (Exception e) {
          // Any failure on this entry is rethrown naming the jar, which stops initialisation.
          throw new RuntimeException("Failed to read descriptor from patch: " + jarfile, e);
        }
      }
    } finally {
      jarStream.close();
    }
  }
  
  private PatchDescriptor extractDescriptor(String entryName, byte[] classBytes) throws ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    // Cuts the name at its first dot and turns slashes into dots, so
    // "com/garletia/patch/Fix1.class" becomes "com.garletia.patch.Fix1".
    String externalName = entryName.substring(0, entryName.indexOf('.')).replace('/', '.');

    // A fresh loader per entry holds only this class's bytes.
    ClassLoader loader = new ByteClassLoader(classBytes);
    Class aClass = loader.loadClass(externalName);

    if (PatchDescriptor.class.isAssignableFrom(aClass) && !aClass.isInterface()) {
      // Instantiated through its no-argument constructor.
      return (PatchDescriptor) aClass.newInstance();
    }

    return null;
  }

  private void addPatchDescriptor(PatchDescriptor pd) {
    patchDescriptors.put(pd.getId(), pd);

    // Populate the appropriate system properties for the agent:
    String prop = System.getProperty(PATCH_LIST_PROPERTY);
    if (prop != null) {
      // With ids 3 and then 7 the property reads "3, 7"; a value set before startup is extended
      // rather than replaced.
      System.setProperty(PATCH_LIST_PROPERTY, prop + ", " + pd.getId());
    } else {
      System.setProperty(PATCH_LIST_PROPERTY, String.valueOf(pd.getId()));
    }
  }

  /**
   * Class loader that only knows how to define one PatchDescriptor.
   */
  private class ByteClassLoader extends ClassLoader {

    private byte[] classBytes;

    public ByteClassLoader(byte[] classBytes) {
      super();
      this.classBytes = classBytes;
    }

    public Class loadClass(String className) throws ClassNotFoundException {
      // Names under this prefix, other than the interface itself, are defined from the held bytes;
      // the interface and everything else come from the parent, so the cast to PatchDescriptor in
      // the caller matches the parent's interface.
      if (className.startsWith("com.garletia") && !className.equals(PatchDescriptor.class.getName())) {
        return defineClass(className, classBytes, 0, classBytes.length);
      } else {
        return getParent().loadClass(className);
      }
    }
  }

}
