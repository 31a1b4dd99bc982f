package com.brarano.base.persistence.definition;

public interface IPowerAddonEntity {
  long getTs();

  void setTs(long ts);

  long getMeter();

  void setMeter(long meter);

  /**
   * Every reading is a boxed Float, so an absent value can be stored as null rather than zero.
   */
  Float getVa1();

  void setVa1(Float va1);

  Float getVa2();

  void setVa2(Float va2);

  Float getVa3();

  void setVa3(Float va3);

  Float getCP1();

  void setCP1(Float cp1);

  Float getCP2();

  void setCP2(Float cp2);

  Float getCP3();

  void setCP3(Float cp3);

  Float getU1();

  void setU1(Float u1);

  Float getU2();

  void setU2(Float u2);

  Float getU3();

  void setU3(Float u3);

  Float getI1();

  void setI1(Float i1);

  Float getI2();

  void setI2(Float i2);

  Float getI3();

  void setI3(Float i3);
}
