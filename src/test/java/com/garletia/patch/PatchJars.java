package com.garletia.patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

/**
 * Writes the tests' patch jars and descriptors. Entries are STORED with their size and CRC in the local
 * header, as Maven's jar plugin writes them: the initializer sizes its buffer from JarEntry.getSize().
 */
public class PatchJars {

  /**
   * Writes a jar from pairs of entry name and content (String or byte[]), with an entry for each folder.
   */
  public static File write(File jar, Object... namesAndContents) throws IOException {
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    Set folders = new HashSet();
    for (int i = 0; i < namesAndContents.length; i += 2) {
      String name = (String) namesAndContents[i];
      // slash > 0 skips a leading slash; "a/b/c.txt" adds the folder entries "a/" then "a/b/"
      // before the file.
      for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
        String folder = name.substring(0, slash + 1);
        // Each folder is written once, since a second entry of the same name makes putNextEntry
        // throw a ZipException.
        if (folders.add(folder)) {
          put(out, folder, new byte[0]);
        }
      }
      Object content = namesAndContents[i + 1];
      // Any content other than String or byte[] throws a ClassCastException, and an odd number of
      // arguments fails on the line above.
      put(out, name, content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
    }
    out.close();
    return jar;
  }

  private static void put(JarOutputStream out, String name, byte[] bytes) throws IOException {
    JarEntry entry = new JarEntry(name);
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // A STORED entry needs its size and CRC set before putNextEntry, or the stream throws a
    // ZipException.
    entry.setMethod(JarEntry.STORED);
    entry.setSize(bytes.length);
    entry.setCrc(crc.getValue());
    out.putNextEntry(entry);
    out.write(bytes);
    out.closeEntry();
  }

  /**
   * An XML descriptor as XmlPatchDescriptor reads it; required and incompatible hold ids, or nothing.
   */
  public static String xml(int version, long id, String required, String incompatible) {
    return "<patch-descriptor version=\"" + version + "\"><patch><id>" + id + "</id>"
        + "<description>Patch " + id + "</description><date>2026-12-01</date>"
        + "<required>" + ids(required) + "</required><incompatible>" + ids(incompatible) + "</incompatible>"
        + "</patch></patch-descriptor>";
  }

  private static String ids(String ids) {
    // "4, 5" becomes "<patch>4</patch><patch>5</patch>", and null leaves the element empty.
    return ids == null ? "" : "<patch>" + ids.replaceAll(",\\s*", "</patch><patch>") + "</patch>";
  }
}
