/*
 * Holds the app-specific C2D_MESSAGE permission string as a compile-time constant.
 */
package de.dravafen.lottoapp.nlsh;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="de.dravafen.lottoapp.nlsh.permission.C2D_MESSAGE";
  }
}
