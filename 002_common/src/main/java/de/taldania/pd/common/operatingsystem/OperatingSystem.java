/*
 * Lists the supported platforms plus an UNSUPPORTED fallback, and renders each one as a numeric
 * code string rather than its constant name.
 */
package de.taldania.pd.common.operatingsystem;

public enum OperatingSystem {
   WINDOWS, LINUX, AIX, UNSUPPORTED;

   @Override
   public String toString() {
      switch(this) {
         case WINDOWS:
            return "0";
         case AIX:
            return "1";
         case LINUX:
            return "2";
         case UNSUPPORTED:
            return "-1";
         default:
            throw new IllegalArgumentException();
      }
   }

}
