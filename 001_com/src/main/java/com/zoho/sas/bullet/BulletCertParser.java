/*
 * Loads the node's certificate, CA and private key from fixed files in the .bullet folder of the
 * user's home, in the order cert, key, CA, so a missing certificate fails before the key command
 * runs. openssl converts the key file into an unencrypted PKCS#8 DER file in a temporary location,
 * which is read back and decoded as an EC key.
 */
package com.zoho.sas.bullet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

class BulletCertParser extends AbstractCertParser {
    private static final String BULLET_DIR = System.getProperty("user.home") + "/.bullet";
    private static final String OPENSSL_CMD = "openssl pkcs8 -topk8 -nocrypt -in %s -outform DER -out %s";

    private static final Path BULLET_CERT_PATH = Paths.get(BULLET_DIR + "/bullet.crt");
    private static final Path BULLET_PRIVATE_KEY_PATH = Paths.get(BULLET_DIR + "/bullet.pem");
    private static final Path BULLET_CA_PATH = Paths.get(BULLET_DIR + "/ca.crt");

    public BulletCertParser() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        loadCert(BULLET_CERT_PATH);
        initializePrivateKey();
        loadCa(BULLET_CA_PATH);
    }

    private void initializePrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        Path tempFile = null;
        try {
            // The suffix is the millisecond clock value followed by .der; the temp file is deleted
            // in finally even when the command or the key decoding fails.
            tempFile = Files.createTempFile(TEMP_FILE_NAME_PREFIX, String.valueOf(System.currentTimeMillis()+DER_FILE_FORMAT));
            String decCmd = String.format(OPENSSL_CMD, BULLET_PRIVATE_KEY_PATH, tempFile.toAbsolutePath());
            executeCommand(decCmd);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Files.readAllBytes(tempFile));
            privateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(keySpec);
        } finally {
            if (tempFile != null) {
                Files.deleteIfExists(tempFile);
            }
        }
    }
}
