/*
 * Describes a home by a primitive long id, a name and an owner id, plus the inherited deleted
 * flag.
 */
package com.brarano.base.persistence.definition;

public interface IHome extends IBase {
  long getHome();

  void setHome(long home);

  String getName();

  void setName(String name);

  long getOwner();

  void setOwner(long owner);
}
