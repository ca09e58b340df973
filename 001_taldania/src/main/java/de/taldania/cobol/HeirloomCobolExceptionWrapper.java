package de.taldania.cobol;

import com.heirloomcomputing.ecs.exec.CobolException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs errors of the programs and delivers them to the heirloom cobol runtime environment.
 * See: {@link CobolException}
 */
public class HeirloomCobolExceptionWrapper {
  /**
   * Package-level logger shared by all callers of this wrapper.
   */
  private static Logger LOG = Logger.getLogger(HeirloomCobolExceptionWrapper.class.getPackage().getName());

  private HeirloomCobolExceptionWrapper() {}

  /**
   * Throws a heirloom runtime exception and logs it.
   *
   * @param message a Description for the error.
   */
  public static void throwHeirloomCobolException(String message) {
    LOG.severe(message);
    CobolException.runtimeError(message);
  }

  /**
   * Throws a heirloom runtime exception and logs it.
   *
   * @param message a Description for the error.
   * @param e An exception to log.
   */
  public static void throwHeirloomCobolException(String message, Exception e) {
    LOG.log(Level.SEVERE, message, e);
    CobolException.runtimeError(message, e);
  }
}
