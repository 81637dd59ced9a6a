package com.zoho.sas.bullet;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Supplies the node's TLS identity: the chain, the trust anchors and the private key. An empty
 * Optional means the source file had no certificate text.
 */
interface CertParser {

  /**
   * Returns the trusted certificate chain of the node. It contains certificate starting from the
   * trust anchor and do not contain the node certificate.
   *
   * @return optional list of trusted certificates
   * @throws CertificateException exception while generating certificates
   */
  Optional<List<X509Certificate>> partialCertChain() throws CertificateException;

  /**
   * Returns the trust anchor of the node. This is the root certificate ideally and it must be the
   * one decided in {@link #partialCertChain()}
   *
   * @return trust anchor
   * @throws CertificateException exception while generating the root certificate
   */
  Optional<Set<TrustAnchor>> trustAnchors() throws CertificateException;

  /**
   * This returns the private key of the node.
   *
   * @return node private key
   */
  PrivateKey privateKey();
}
