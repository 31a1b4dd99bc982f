/*
 * Adds P and var readings numbered 1 to 3 to the base timestamp, meter and watt fields; watt keeps
 * no setter here.
 */
package com.brarano.base.persistence.definition;

public interface IPowerEntity extends IPowerBaseEntity {
  Float getP1();

  void setP1(Float p1);

  Float getP2();

  void setP2(Float p2);

  Float getP3();

  void setP3(Float p3);

  Float getVar1();

  void setVar1(Float var1);

  Float getVar2();

  void setVar2(Float var2);

  Float getVar3();

  void setVar3(Float var3);
}
