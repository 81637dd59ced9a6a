/*
 * Obtains the legacy secret from an external executable over an encrypted exchange. The
 * constructor resolves and checks the executable, parses an embedded RSA public key and generates
 * a fresh AES transfer key. secret() encrypts the transfer key with RSA, passes it as the
 * executable's only argument, and decrypts the executable's standard output with AES-GCM under
 * that same transfer key. delete() removes the executable; its caller invokes it only after
 * secret() has returned.
 */
package com.adventnet.sas.provisioning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps the external migra utility. A random transfer key is encrypted with migra's public key and passed to the
 * utility, which prints the legacy secret encrypted with that transfer key.
 */
class Migra {

  private static final String PUBLIC_KEY_ALGORITHM = "RSA";
  private static final String TRANSFER_KEY_ALGORITHM = "AES";
  private static final String TRANSFER_KEY_CIPHER_MODE = "AES/GCM/NoPadding";
  /**
   * 192 bits gives a 24-byte AES key, so the executable must decrypt with AES-192.
   */
  private static final int TRANSFER_KEY_BITS = 192;
  /**
   * The executable must put exactly this many IV bytes at the front of its decoded output.
   */
  private static final int TRANSFER_KEY_IV_BYTES = 12;
  private static final int AUTHENTICATION_TAG_BITS = 128;
  private static final String TEMP_DIRECTORY = System.getProperty("java.io.tmpdir");
  private static final Path DEFAULT_LOCATION = Paths.get(TEMP_DIRECTORY, "migra");

  private final Path migraExecutable;
  private final PublicKey publicKey;
  private final SecretKey key;

  /**
   * path() runs first, so a missing or non-executable file fails before any key is parsed or
   * generated.
   */
  Migra() throws NoSuchAlgorithmException, InvalidKeySpecException {
    this.migraExecutable = this.path();
    this.publicKey = this.publicKey();
    this.key = this.randomKey();
  }

  /**
   * Each call sends the same transfer key, encrypted afresh, and returns the raw decrypted secret
   * bytes.
   */
  byte[] secret() throws Exception {
    String encryptedTransferKey = encrypt(key.getEncoded());
    String encryptedSecret = findSecret(encryptedTransferKey);
    return decrypt(encryptedSecret);
  }

  /**
   * Files.delete throws if the executable is already gone, so a second call fails.
   */
  void delete() throws IOException {
    Files.delete(migraExecutable);
  }

  private Path path() {
	String configuredLocation = com.zoho.conf.Configuration.getString("sas.migra.location");
	Path migraLocation;
	if ( configuredLocation == null ) {
	  migraLocation = DEFAULT_LOCATION;
	}
	else {
	  migraLocation = Paths.get(configuredLocation);
	}
    // canExecute() is false for a nonexistent path too, so both cases end in the RuntimeException
    // below.
    if (migraLocation.toFile().canExecute()) {
      return migraLocation;
    }
    throw new RuntimeException("migra utility not executable at: " + migraLocation);
  }

  private PublicKey publicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
	//Public key of the migra utility, X.509 encoded in Base64.
    String publicKeyPem = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6SuQk2BM1igWYbNP/"
    		+ "IBuJquFTncnG0CDITIxHXsrnGFbTDFl3wc/gANk49usLduf7TedPHGicvLlq1oXXQibQew2TBem432xs"
    		+ "FxxL2VH59vgIOfZRUPg0wlPrA7X0taGnuWdudGyDfzKc3A8Tgkx+uSK2d5Q2WyxDmTQhGxBdeFfh2GjL"
    		+ "ZGGdJvflp02Mvh/7nUEt9bI3sQYsaJx/iylyJvX7CpiySBCz+EaP4eRyFLmuymfNOqzdsrG5UlnMjvdK"
    		+ "r8lDWtuoVsT57zcGxy+2KFTK6aa4HBmhcBZu7O+3G+8e9kZxC5tV69mj1w5zhSn/MG35AHP0waRBgzXq"
    		+ "G/zpww2ire2ZAUleVg0rmV1JzDiPoSlU+rWp0YwUHMO45Z4T7sQLCNI4zGsjdbnYCP0yo2W5ompchxCd"
    		+ "Yl2uGsabpw2AWrqtbKBgu70stA8qeYf+gxuQgTu1nEasHVqTxdzqBYgOymG/QhdFE7g3gz0fm2Rr1yy+i"
    		+ "GsgT+/1uorl4flAgMBAAE=";

    // Invalid Base64 throws IllegalArgumentException; malformed key bytes throw
    // InvalidKeySpecException from generatePublic.
    byte[] x509encodedKey = Base64.getDecoder().decode(publicKeyPem);

    KeyFactory keyFactory = KeyFactory.getInstance(PUBLIC_KEY_ALGORITHM);
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509encodedKey);

    return keyFactory.generatePublic(keySpec);
  }

  private SecretKey randomKey() throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(TRANSFER_KEY_ALGORITHM);
    keyGenerator.init(TRANSFER_KEY_BITS);
    return keyGenerator.generateKey();
  }

  private String encrypt(byte[] value) throws Exception {
    // Bare "RSA" selects the provider's default mode and padding, which the executable must match.
    Cipher cipher = Cipher.getInstance(PUBLIC_KEY_ALGORITHM);
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    byte[] encryptedBytes = cipher.doFinal(value);
    return Base64.getEncoder().encodeToString(encryptedBytes);
  }

  private String findSecret(String encryptedTransferKey) throws IOException, InterruptedException {
    ProcessBuilder processBuilder = new ProcessBuilder(migraExecutable.toString(), encryptedTransferKey);
    Process process = processBuilder.start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      StringBuilder migraSaid = new StringBuilder();
      String line;
      // Lines are joined without separators, so Base64 output wrapped over several lines still
      // decodes as one string.
      while ((line = reader.readLine()) != null) {
        migraSaid.append(line);
      }
      // Standard output is drained before waiting, so a child that fills the pipe cannot block
      // forever; standard error is never read.
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new RuntimeException("migra crashed with exit code: " + exitCode); // No internationalization
      }

      return migraSaid.toString();
    } finally {
      try {
        reader.close();
      } finally {
        try {
          process.getOutputStream().close();
        } finally {
          process.getErrorStream().close();
        }
      }
    }
  }

  private byte[] decrypt(String encryptedBase64) throws Exception {
    SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(), TRANSFER_KEY_ALGORITHM);
    Cipher cipher = Cipher.getInstance(TRANSFER_KEY_CIPHER_MODE);

    // The IV precedes the encrypted value.
    byte[] iv = new byte[TRANSFER_KEY_IV_BYTES];
    byte[] cipherText = Base64.getDecoder().decode(encryptedBase64);
    // Decoded output shorter than 12 bytes gives a negative length here and throws.
    byte[] encryptedValue = new byte[cipherText.length - TRANSFER_KEY_IV_BYTES];
    System.arraycopy(cipherText, 0, iv, 0, iv.length);
    System.arraycopy(cipherText, TRANSFER_KEY_IV_BYTES, encryptedValue, 0, encryptedValue.length);
    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(AUTHENTICATION_TAG_BITS, iv);

    // Example: a 16-byte secret arrives as 44 decoded bytes, 12 IV plus 32 of ciphertext and
    // 16-byte tag, and doFinal returns 16 bytes; a wrong key or altered bytes throw
    // AEADBadTagException.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

    return cipher.doFinal(encryptedValue);
  }
}
