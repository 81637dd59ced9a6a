package com.zoho.sas.filter;

import com.zoho.conf.Configuration;
import com.zoho.sas.util.WatchFile;
import com.zoho.sas.util.WatchFileListener;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Load-balancer compliant soft-kill implementation.
 */
public class SoftkillWatcher implements WatchFileListener  {

  private static final Logger LOGGER = Logger.getLogger(SoftkillWatcher.class.getName());

  /**
   * Used when at.softkill.file is not configured.
   */
  private static final String DEFAULT_SOFTKILL_FILE_PATH =
      System.getProperty("user.home") + File.separator + "dad" + File.separator + "AdventNet" +
      File.separator + "Sas" + File.separator + "bin" + File.separator + "server.softkill";

  private final int successCode;
  private final int unavailableCode;

  private final File softkillFile;
  private final WatchFile watchFile;

  /**
   * Indicate if server is killed and healthcheck API should report the server as unavailable.
   * This is updated when the softkill file is created/removed in the server.
   */
  private volatile boolean killed = false;

  /**
   * @param successCode     status code reported once the softkill file is removed
   * @param unavailableCode status code reported while the softkill file exists
   */
  SoftkillWatcher(int successCode, int unavailableCode) {
    this.successCode = successCode;
    this.unavailableCode = unavailableCode;
    this.softkillFile = getSoftkillFile();

    // Outside production no watcher starts, so killed stays false and the softkill file is
    // ignored.
    if (isProductionMode()) {
      watchFile = new WatchFile(softkillFile, this);
      watchFile.start();
    } else {
      watchFile = null;
    }
  }

  private boolean isProductionMode() {
    return Configuration.getBoolean("production", true);
  }

  public static File getSoftkillFile() {
    String softkillFilePath = Configuration.getString("at.softkill.file", DEFAULT_SOFTKILL_FILE_PATH);
    return new File(softkillFilePath);
  }

  boolean isKilled() {
    return killed;
  }

  void stop() {
    if (isProductionMode()) {
      // watchFile is null outside production. This relies on the production flag reading the same
      // as it did at construction.
      watchFile.interrupt();
    }
  }

  @Override
  public void onCreate() {
    // Called from the watcher, and volatile makes the change visible to request threads.
    killed = true;
    LOGGER.log(Level.INFO, "Health check URL will return sasfalse / {0} from now, until file: {1} is removed.", new Object[]{unavailableCode, softkillFile});
  }

  @Override
  public void onDelete() {
    killed = false;
    LOGGER.log(Level.INFO, "Health check URL will return sastrue / {0} from now.", successCode);
  }
}
