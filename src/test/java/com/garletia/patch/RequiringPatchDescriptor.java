package com.garletia.patch;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A class descriptor for the tests' patch jars: patch 2, which requires patch 1. Its bytes are packed
 * into a jar, where the initializer defines it alone, so it uses no other class of its package.
 */
public class RequiringPatchDescriptor implements PatchDescriptor {

  public Long getId() {
    return Long.valueOf(2);
  }

  public Date getDate() {
    return null;
  }

  public String getDescription() {
    return "Requires patch 1";
  }

  public List getRequiredPatches() {
    return Collections.singletonList(Long.valueOf(1));
  }

  public List getIncompatiblePatches() {
    // null means no incompatible patches, and the initializer accepts it, as
    // recordsXmlAndClassDescriptors shows.
    return null;
  }

  public Map getProperties() {
    return null;
  }

}
