/*
 * Checks that the initializer reads patch descriptors from jars on the thread context class
 * loader, records their ids in a system property, and refuses sets whose required or incompatible
 * ids fail. Each test writes jars to a temporary folder, and initialise wraps them in a
 * URLClassLoader set as the context loader. setUp and tearDown restore that loader and clear the
 * property, so no test sees another's result. A jar holds either an XML descriptor or the compiled
 * RequiringPatchDescriptor class.
 */
package com.garletia.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchManagementInitializerTest {

  /**
   * The same path finds the compiled class on the test classpath and names its entry in the jar,
   * so the class sits under its package.
   */
  private static final String DESCRIPTOR_CLASS = "com/garletia/patch/RequiringPatchDescriptor.class";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ClassLoader originalLoader;

  @Before
  public void setUp() {
    originalLoader = Thread.currentThread().getContextClassLoader();
    System.clearProperty(PatchManagementInitializer.PATCH_LIST_PROPERTY);
  }

  @After
  public void tearDown() {
    Thread.currentThread().setContextClassLoader(originalLoader);
    System.clearProperty(PatchManagementInitializer.PATCH_LIST_PROPERTY);
  }

  @Test
  public void recordsXmlAndClassDescriptors() throws Exception {
    byte[] classBytes = Files.readAllBytes(Paths.get(getClass().getClassLoader().getResource(DESCRIPTOR_CLASS).toURI()));

    initialise(xmlPatch("patch-base-20261201.jar", PatchJars.xml(1, 1, null, null)),
        PatchJars.write(folder.newFile("patch-fix-20261202.jar"), DESCRIPTOR_CLASS, classBytes));

    String list = System.getProperty(PatchManagementInitializer.PATCH_LIST_PROPERTY);
    // Compared as sets so the order of the ids does not matter: patch 1 comes from XML, and patch
    // 2 comes from the class, which requires 1.
    assertEquals(new HashSet(Arrays.asList("1", "2")), new HashSet(Arrays.asList(list.split(", "))));
  }

  @Test
  public void refusesIncompatibleOrIncompleteSets() throws Exception {
    assertRefused("Patch with id=1 is incompatible with patches: [2]",
        xmlPatch("patch-one-20261201.jar", PatchJars.xml(1, 1, null, "2")),
        xmlPatch("patch-two-20261202.jar", PatchJars.xml(1, 2, null, null)));

    // No jar supplies patches 4 or 5, so the message lists both.
    assertRefused("Patch with id=3 requires patches: [4, 5]",
        xmlPatch("patch-three-20261203.jar", PatchJars.xml(1, 3, "4, 5", null)));
  }

  @Test
  public void refusesXmlDescriptorOfAnotherVersion() throws Exception {
    try {
      initialise(xmlPatch("patch-next-20261201.jar", PatchJars.xml(2, 1, null, null)));
      fail("A version 2 descriptor was read");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to read descriptor from patch"));
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("version does not match"));
    }
  }

  private void assertRefused(String message, File... jars) throws Exception {
    try {
      initialise(jars);
      fail("Refused set was accepted: " + message);
    } catch (RuntimeException e) {
      assertEquals(message, e.getMessage());
    }
  }

  private File xmlPatch(String name, String xml) throws Exception {
    return PatchJars.write(folder.newFile(name), "patch-descriptor.xml", xml);
  }

  private void initialise(File... jars) throws Exception {
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = jars[i].toURI().toURL();
    }
    // The parent is the loader saved in setUp, so the test's own classes stay visible beside the
    // patch jars.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, originalLoader));
    new PatchManagementInitializer().initialise();
  }
}
