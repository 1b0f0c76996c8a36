/*
 * Permission name constants for this app package, grouped in a nested permission class.
 */
package com.zalvolor.miai;

public final class Manifest {
  
  public static final class permission {
    public static final String C2D_MESSAGE="com.zalvolor.miai.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.zalvolor.miai.permission.MAPS_RECEIVE";
  }

}
