/*
 * Works out the host operating system from the os.name system property by case-insensitive
 * substring matching, either as a yes/no check per platform or as an OperatingSystem value.
 */
package de.taldania.pd.common.operatingsystem;

import org.apache.commons.lang.StringUtils;

public class OperatingSystemUtil {

   private static final String OS_NAME_PROPERTY_KEY = "os.name";

   private OperatingSystemUtil() {
   }

   public static boolean isWindows() {
      String system = System.getProperty(OS_NAME_PROPERTY_KEY).toLowerCase();
      return isWindows(system);
   }

   public static boolean isAIX() {
      String system = System.getProperty(OS_NAME_PROPERTY_KEY).toLowerCase();
      return isAIX(system);
   }

   public static boolean isLinux() {
      String system = System.getProperty(OS_NAME_PROPERTY_KEY).toLowerCase();
      return isLinux(system);
   }

   private static boolean isWindows(String name) {
      return StringUtils.containsIgnoreCase(name, "win");
   }

   private static boolean isAIX(String name) {
      return StringUtils.containsIgnoreCase(name, "aix");
   }

   private static boolean isLinux(String name) {
      // Both "nux" and "nix" count, so "Linux" matches, and so does any name containing "nix".
      return StringUtils.containsIgnoreCase(name, "nux") || StringUtils.containsIgnoreCase(name, "nix");
   }

   public static OperatingSystem getOperatingSystem(String name) {
      // The checks run Windows, then Linux, then AIX, so a name matching several substrings takes
      // the first match; a null name matches none and yields UNSUPPORTED.
      if (isWindows(name)) {
         return OperatingSystem.WINDOWS;
      } else if (isLinux(name)) {
         return OperatingSystem.LINUX;
      } else if (isAIX(name)) {
         return OperatingSystem.AIX;
      } else {
         return OperatingSystem.UNSUPPORTED;
      }
   }

   public static OperatingSystem getOperatingSystem() {
      // The raw property is passed without lowercasing, since matching already ignores case.
      String system = System.getProperty(OS_NAME_PROPERTY_KEY);
      return getOperatingSystem(system);
   }

}
