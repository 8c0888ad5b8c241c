/*
 * One shared logger for the library; writes "tag: message", with the error when one is given,
 * through java.util.logging at INFO.
 */
package app.challenge;

import java.util.logging.Level;

public class Logger {

  private static final Logger instance = new Logger();

  private final java.util.logging.Logger target = java.util.logging.Logger.getLogger(Logger.class.getName());

  public static Logger getInstance()
  {
    return instance;
  }

  public void log(String tag, String message, Throwable error)
  {
    target.log(Level.INFO, tag + ": " + message, error);
  }
}
