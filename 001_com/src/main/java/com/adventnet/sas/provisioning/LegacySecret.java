package com.adventnet.sas.provisioning;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.MigrationUtil;
import com.zoho.sas.container.App;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The legacy secret is the property {@code sas.legacy.secret} in configuration.properties. It is mandatory in
 * production mode. When it is configured, its first 16 bytes are the key of the {@link Crypto} used for secrets.
 *
 * <p>During cold start, the SaS version and whether the legacy secret was configured are stored as Grid
 * properties. A warm start without a legacy secret needs either a cold start without it, or a cold start with an
 * older SaS version that did not store the version marker, in which case the secrets are unlocked with the key
 * obtained from the migra utility.
 */
public class LegacySecret {

  private static final Logger LOGGER = Logger.getLogger(LegacySecret.class.getName());

  static final String SAS_COLD_START_VERSION_PROP = "sas-cold-start-version";

  static final String SAS_COLD_START_LEGACY_SECRET_CONFIGURED_PROP = "sas-cold-start-legacy-secret-configured";

  private static final boolean PRODUCTION_MODE = com.zoho.conf.Configuration.getBoolean("production");

  private static final String SAS_LEGACY_SECRET_KEY = "sas.legacy.secret";

  private static final String ENC_DEC_CHARSET = "UTF-8";

  private static Crypto crypto;

  private static LegacySecret legacySecret;

  private final String coldStartVersion;
  private final boolean wasColdStartLegacySecretConfigured;

  private Migra migra;

  private LegacySecret(String coldStartVersion, boolean wasColdStartLegacySecretConfigured) {
    this.coldStartVersion = coldStartVersion;
    this.wasColdStartLegacySecretConfigured = wasColdStartLegacySecretConfigured;
  }

  /**
   * Memoized: the first call's arguments decide the result, and later calls return the cached
   * crypto whatever they pass. Synchronized so that only one LegacySecret and one crypto are ever
   * created.
   */
  public static synchronized Crypto crypto(String coldStartVersion, boolean wasColdStartLegacySecretConfigured) throws Exception {
    if (crypto != null) {
      return crypto;
    }

    // Quoted so that an empty or blank version stays visible in the log and differs from null.
    String version = coldStartVersion != null ? "'" + coldStartVersion + "'" : null;
    LOGGER.log(Level.CONFIG, "Sas cold start version: {0}", version);
    LOGGER.log(Level.CONFIG, "Was legacy secret configured during cold start? {0}", wasColdStartLegacySecretConfigured);

    legacySecret = new LegacySecret(coldStartVersion, wasColdStartLegacySecretConfigured);

    if (isConfigured()) {
      // The UTF-8 bytes are the key material, so a secret with non-ASCII characters yields more
      // bytes than characters.
      byte[] key = getSecret().getBytes(Charset.forName(ENC_DEC_CHARSET));
      LOGGER.log(Level.CONFIG, "Legacy secret size: {0} bytes", key.length);
      crypto = legacySecret.getCrypto(key);
    }
    else {
      legacySecret.handleLegacySecretNotConfigured();
      crypto = new NoopCrypto();
    }

    return crypto;
  }

  private static boolean isConfigured() {
    String legacySecret = getSecret();
    // An empty value is treated the same as a missing property.
    return legacySecret != null && !legacySecret.isEmpty();
  }

  private static String getSecret() {
    return com.zoho.conf.Configuration.getString(SAS_LEGACY_SECRET_KEY);
  }

  private ClassicCrypto getCrypto(byte[] key) {
    // Arrays.copyOf truncates longer keys to 16 bytes and pads shorter ones with zero bytes. For
    // example, a 10-byte secret gets 6 trailing zeros.
    return new ClassicCrypto(Arrays.copyOf(key, 16));
  }

  private void handleLegacySecretNotConfigured() throws Exception {
    if (PRODUCTION_MODE) {
      // An empty legacy secret is not allowed in production mode.
      String message = "Legacy secret (sas.legacy.secret) is mandatory in configuration.properties for production Applications. Exiting ...";
      // fatal always throws, so nothing below runs in production mode.
      fatal(message);
    }

    // A dev cold start without a secret has nothing to unlock and falls through to the no-op
    // crypto.
    boolean isWarmStart = !SASPreProcessor.isColdStart;

    if (isWarmStart && areSecretsLocked()) {
      //Warm start in dev mode with an empty secret, while the secret was configured during cold start:
      //the secrets are still locked with that secret.
      handleEmptySecretDevModeWarmStart();
    }
  }

  private boolean areSecretsLocked() throws Exception {
    return wasColdStartLegacySecretConfigured;
  }

  private void handleEmptySecretDevModeWarmStart() throws Exception {
    if (wasColdStartedWithSasOlderThan21_1047()) {
      unlockSecrets();
    }
    else {
      String version = coldStartVersion == null ? "an unknown version" : coldStartVersion;
      String message = "Configure the same sas.legacy.secret in configuration.properties as during cold start (over "+version+"). Or, retry cold start.";
      fatal(message);
    }
  }

  private boolean wasColdStartedWithSasOlderThan21_1047() throws Exception {
    //Older versions did not store the cold start version marker.
    return coldStartVersion == null;
  }

  private void unlockSecrets() throws Exception {
    // Order matters: migra is deleted and the flag is cleared only after unlocking succeeds. If
    // unlocking throws, both are kept, and the next warm start takes this path again.
    try (Crypto crypto = getCrypto(fetchKeyFromMigra())) {
      SecretsUnlocker.unlockWith(crypto);
    }
    deleteMigra();
    setSecretsUnlockedFlag();
  }

  private byte[] fetchKeyFromMigra() throws Exception {
    // The field is set here, so deleteMigra must only run after this.
    migra = new Migra();
    return migra.secret();
  }

  private void deleteMigra() throws IOException {
    migra.delete();
  }

  private void setSecretsUnlockedFlag() throws Exception {
    LOGGER.log(
      Level.INFO,
      "Setting legacy secret configured flag as false to indicate that secrets are unlocked."
    );
    // With the flag false, later warm starts without a secret skip the unlock path.
    MigrationUtil.checkAndAddGridConf(SAS_COLD_START_LEGACY_SECRET_CONFIGURED_PROP, "false");
  }

  private void fatal(String message) throws Exception {
    ConsoleOut.println(message);
    throw new Exception(message);
  }

  /**
   * Records the version and whether a secret was configured, both of which crypto() later receives
   * as its arguments.
   */
  public static void addMarkers() throws Exception {
    String version = App.sasVersion();
    LOGGER.log(Level.INFO, "sas.jar version: {0}", version);
    MigrationUtil.checkAndAddGridConf(LegacySecret.SAS_COLD_START_VERSION_PROP, version);
    boolean isLegacySecretConfigured = isConfigured();
    LOGGER.log(Level.INFO, "Legacy secret configured? {0}", isLegacySecretConfigured);
    MigrationUtil.checkAndAddGridConf(LegacySecret.SAS_COLD_START_LEGACY_SECRET_CONFIGURED_PROP, String.valueOf(isLegacySecretConfigured));
  }
}
