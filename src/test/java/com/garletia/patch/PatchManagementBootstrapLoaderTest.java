/*
 * Checks that the bootstrap loader puts jars from the patches folder under Mule home onto the
 * system class loader, and that it refuses a jar with no entries or a file that is not a zip. Each
 * test starts from an emptied folder, so the loader sees only the jars that test writes.
 */
package com.garletia.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.mule.module.boot.MuleBootstrapUtils;

/**
 * The jars added here stay on the system class loader: they hold no descriptor, so the other tests don't read them.
 */
public class PatchManagementBootstrapLoaderTest {

  private File patches;

  @Before
  public void setUp() {
    // Mule home comes from MuleBootstrapUtils, so the folder is the one the loader reads; mkdirs
    // lets a first run start with no folder.
    patches = new File(MuleBootstrapUtils.getMuleHomeFile(), PatchManagementBootstrapLoader.PATCHES_DIR);
    patches.mkdirs();
    for (File file : patches.listFiles()) {
      file.delete();
    }
  }

  @Test
  public void addsMatchingJarsToSystemClassLoader() throws Exception {
    PatchJars.write(new File(patches, "patch-alpha-20261201.jar"), "alpha.txt", "a");
    PatchJars.write(new File(patches, "patch-beta-20261202.jar"), "beta.txt", "b");
    PatchJars.write(new File(patches, "patch-gamma.jar"), "gamma.txt", "c");

    new PatchManagementBootstrapLoader().load();

    ClassLoader system = ClassLoader.getSystemClassLoader();
    assertNotNull(system.getResource("alpha.txt"));
    assertNotNull(system.getResource("beta.txt"));
    // patch-gamma.jar lacks the numeric suffix the other two names carry, so the test expects the
    // loader to skip it.
    assertNull(system.getResource("gamma.txt"));
  }

  @Test
  public void refusesEmptyOrCorruptedJar() throws Exception {
    File empty = PatchJars.write(new File(patches, "patch-empty-20261201.jar"));
    assertRefused("Patch jar is empty or corrupted: file=patch-empty-20261201.jar");
    // The empty jar must go before the next check, or the loader would refuse it first and the
    // second message would not match.
    empty.delete();

    FileOutputStream corrupted = new FileOutputStream(new File(patches, "patch-broken-20261202.jar"));
    corrupted.write("not a zip".getBytes("UTF-8"));
    corrupted.close();
    assertRefused("Patch jar is corrupted: file=patch-broken-20261202.jar");
  }

  private void assertRefused(String message) throws Exception {
    try {
      new PatchManagementBootstrapLoader().load();
      fail("Loaded a bad jar: " + message);
    } catch (RuntimeException e) {
      assertEquals(message, e.getMessage());
    }
  }
}
