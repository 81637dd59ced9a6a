package com.zoho.sas.bullet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Picks one parser at construction and delegates every call to it.
 */
public class NodeCertificate {
    /**
     * This must be the same directory that NodeCertificateParser reads.
     */
    private static final Path NODE_CERT_DIR = Paths.get(System.getProperty("user.home") + "/.bullet/internal");
    private CertParser certParser;

    public NodeCertificate() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        // Only the directory's existence is checked. If it exists but a file inside is missing,
        // construction throws IOException and does not fall back to ~/.bullet.
        if(Files.exists(NODE_CERT_DIR)){
            certParser = new NodeCertificateParser();
        } else {
            certParser = new BulletCertParser();
        }
    }

    /**
     * Returns the trust chain including the signing certs upto the Root CA, excluding the node certificate.
     * @return an optional of list of trusted certificates or an empty optional.
     * It contains certificate starting from the trust anchor and do not contain the node certificate.
     * @throws CertificateException On error generating certificates
     */
    public Optional<List<X509Certificate>> partialCertChain() throws CertificateException {
        return certParser.partialCertChain();
    }

    /**
     * Returns the trust anchor of the node. This is the root certificate ideally and it must be the
     * one decided in {@link #partialCertChain()}
     * @return trust anchor
     * @throws CertificateException On error generating certificates
     */
    public Optional<Set<TrustAnchor>> trustAnchors() throws CertificateException{
        return certParser.trustAnchors();
    }

    /**
     * This returns the private key of the node.
     * @return node private key
     */
    public PrivateKey privateKey(){
        return certParser.privateKey();
    }
}
