/*
 * Verifies patch jars from the patches folder under the Mule home and puts them on the bootstrap
 * classpath, so that classes and descriptors inside them can later be found as classpath
 * resources. load() lists the folder through a filename pattern, fully reads each matching jar to
 * prove it can be opened, collects a URL per jar in the shared urls list, and only then passes
 * that list to MuleBootstrapUtils in one call.
 */
package com.garletia.patch;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.mule.module.boot.MuleBootstrapUtils;
import org.mule.module.boot.extra.BootstrapModuleLoader;

/**
 * Patch management extra should just load jar files and add them to the classpath.
 * We need that, because the initializer relies on files being on the classpath.
 */
@Deprecated
public class PatchManagementBootstrapLoader implements BootstrapModuleLoader {
    protected static final String PATCHES_DIR = "lib" + File.separator + "patches";

    /**
     * URLs of jars that passed verification; filled by addFile and handed over as a whole at the
     * end of load().
     */
    private List urls = new ArrayList();
    /**
     * Matched against the canonical path: a slash or backslash, then "patch-", word characters,
     * "-", eight digits and a "jar" ending, e.g. ".../patch-core-12345678.jar".
     */
    private Pattern patchPattern = Pattern.compile(".*[\\\\/]patch-\\w+-\\d{8}.jar$");

    public void load() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        File patchesDir = new File(MuleBootstrapUtils.getMuleHomeFile(), PATCHES_DIR);
        if (patchesDir.exists() && patchesDir.isDirectory()) {
            // Any jar failing verification throws out of here, so the classpath call below is
            // never reached and no patch is added.
            addFiles(listJars(patchesDir));
        }

        // Runs even when the folder is missing, with an empty list.
        MuleBootstrapUtils.addLibrariesToClasspath(urls);
    }

    private List listJars(File path) {
        File[] jars = path.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                try {
                    // The canonical path is used so the pattern sees a resolved absolute path with
                    // its separator before the file name.
                    return patchPattern.matcher(pathname.getCanonicalPath()).matches();
                } catch (IOException e) {
                    // FileFilter cannot throw checked exceptions, so the failure is rethrown
                    // unchecked, keeping only the message.
                    throw new RuntimeException(e.getMessage());
                }
            }
        });

        // listFiles gives null when the path cannot be listed; an empty list keeps addFiles a
        // no-op.
        if (jars == null) {
            return Collections.EMPTY_LIST;
        }

        return Arrays.asList(jars);
    }

    private void addFiles(List files) {
        for (Iterator i = files.iterator(); i.hasNext();) {
            File jar = (File) i.next();
            addFile(jar);
        }
    }

    private void addFile(final File jar) {
        try {
            JarFile jarFile = new JarFile(jar);
            Enumeration entries = jarFile.entries();
            // A jar with no entries is rejected as empty or corrupted before any URL is recorded.
            if (!entries.hasMoreElements()) {
                throw new RuntimeException("Patch jar is empty or corrupted: file=" + jar.getName());
            }

            // Read every entry fully to verify the jar is not corrupted
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                InputStream is = jarFile.getInputStream(entry);
                byte[] buffer = new byte[8192];
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }
            jarFile.close();
            // Reached only after every entry was read without error.
            addURL(jar.getAbsoluteFile().toURI().toURL());

        } catch (MalformedURLException mux) {
            // Wrapped so a failure to build the URL is reported apart from a corrupted jar.
            throw new RuntimeException("Failed to construct a classpath URL", mux);
        } catch (IOException e) {
            throw new RuntimeException("Patch jar is corrupted: file=" + jar.getName(), e);
        }
    }

    private void addURL(URL url) {
        urls.add(url);
    }
}
