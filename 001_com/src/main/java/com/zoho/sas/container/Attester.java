package com.zoho.sas.container;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Checks signatures produced by Autografo. Both classes read the same algorithm property, with
 * SHA256withECDSA as the default, so the two sides agree.
 */
public class Attester
{
    private String signatureAlgorithm = Configuration.getString("at.autografo.signature.algorithm", "SHA256withECDSA");  // No I18N
    private PublicKey publicKey;
    
    public Attester(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }
    
    /**
     * Verifies the given base64 encoded signature.
     *
     * @param value      - values against which signature must be verified
     * @param base64EncodedSignature - the base64 encoded signature
     * @return - true if the signature is valid, false otherwise
     * @throws Exception
     */
    public boolean verify(String value, String base64EncodedSignature) throws Exception
    {
        Signature verifier = Signature.getInstance(signatureAlgorithm);
        verifier.initVerify(this.publicKey);
        verifier.update(value.getBytes(StandardCharsets.UTF_8));
        // The URL-safe decoder matches Autografo's unpadded URL-safe output. Standard Base64
        // containing '+' or '/' throws IllegalArgumentException.
        byte[] signatureBytes = Base64.getUrlDecoder().decode(base64EncodedSignature);
        return verifier.verify(signatureBytes);
    }
}
