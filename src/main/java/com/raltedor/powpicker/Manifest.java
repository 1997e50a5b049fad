/*
 * Declares the permission name string for this application as a constant.
 */
package com.raltedor.powpicker;

public final class Manifest {
  public static final class permission {
    public static final String powpicker = "getui.permission.GetuiService.com.raltedor.powpicker";
  }
}
