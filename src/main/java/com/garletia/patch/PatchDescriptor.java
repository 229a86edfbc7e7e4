package com.garletia.patch;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface that all patch descriptors must implement.
 * This interface is part of the patch packaging contract.
 */
public interface PatchDescriptor {

  /**
   * Returns the patch id.
   * @return the patch id.
   */
  Long getId();

  /**
   * Returns the patch date, if any.
   * @return the patch date.
   */
  Date getDate();

  /**
   * Returns the patch description, if any.
   * @return the patch description.
   */
  String getDescription();

  /**
   * Returns the list of ids for the required patches (if any)
   * @return the list of ids for the required patches.
   */
  List getRequiredPatches();

  /**
   * Returns the list of ids for the incompatible patches (if any).
   * @return the list of ids for the incompatible patches.
   */
  List getIncompatiblePatches();

  /**
   * Returns an optional map of properties provided by the patch.
   * @return the map of properties. May return null if no properties are provided.
   */
  Map getProperties();

}
