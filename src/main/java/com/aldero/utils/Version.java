package com.aldero.utils;

/**
 * Version of the source code base.
 */
public final class Version {

  /**
   * A single integer version with no minor or patch part.
   */
  public static final int VERSION = 5;
  
}
