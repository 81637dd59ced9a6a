/*
 * Loads the node's certificate chain, root certificate and private key from fixed files in the
 * .bullet/internal folder of the user's home, reading the chain first, then the key, then the
 * root. Unlike BulletCertParser, the key needs a passphrase: openssl reads it from node.pp and
 * writes an unencrypted PKCS#8 DER copy to a temporary file, which is then decoded as an EC key.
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

class NodeCertificateParser extends AbstractCertParser {
    private static final String BULLET_DIR = System.getProperty("user.home") + "/.bullet/internal";
    private static final Path NODE_CERT_CHAIN = Paths.get(BULLET_DIR + "/node.crt");
    private static final Path NODE_PRIVATE_KEY = Paths.get(BULLET_DIR +"/node-pkcs12.key");
    private static final Path NODE_ROOT_CERT = Paths.get(BULLET_DIR +"/root.crt");
    private static final Path NODE_CERT_PASSPHRASE = Paths.get(BULLET_DIR +"/node.pp");
    private static final String OPENSSL_DECRYPT_CMD = "openssl pkcs8 -topk8 -passin file:%s -nocrypt -in %s -outform DER -out %s";
    public NodeCertificateParser() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        loadCert(NODE_CERT_CHAIN);
        initializePrivateKey();
        loadCa(NODE_ROOT_CERT);
    }

    private void initializePrivateKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        Path tempFile = null;
        try{
            tempFile = Files.createTempFile(TEMP_FILE_NAME_PREFIX, String.valueOf(System.currentTimeMillis()+DER_FILE_FORMAT));
            // The arguments must follow the order of the three %s slots: passphrase file,
            // encrypted key, output file.
            String decCmd = String.format(OPENSSL_DECRYPT_CMD, NODE_CERT_PASSPHRASE, NODE_PRIVATE_KEY, tempFile.toAbsolutePath());
            executeCommand(decCmd);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Files.readAllBytes(tempFile));
            privateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(keySpec);
        }
        finally {
            if (tempFile != null)
            {
                // Removes the decrypted key copy whether or not the command and decoding
                // succeeded.
                Files.deleteIfExists(tempFile);
            }
        }
    }

}
