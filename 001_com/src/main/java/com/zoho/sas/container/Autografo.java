package com.zoho.sas.container;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs strings with a private key. Attester verifies the result with the matching public key.
 */
public class Autografo
{
    private String signatureAlgorithm = Configuration.getString("at.autografo.signature.algorithm", "SHA256withECDSA");  // No I18N
    private PrivateKey privateKey;
    
    public Autografo(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }
    
    /**
     * Generates a signature for the given value and encodes it as base64.
     *
     * @param value - the value to sign
     * @return the base64 encoded signature
     * @throws Exception
     */
    public String sign(String value) throws Exception
    {
        Signature signer = Signature.getInstance(signatureAlgorithm);
        signer.initSign(this.privateKey);
        // The value is signed as UTF-8 bytes, and Attester must encode it the same way for
        // verification to pass.
        signer.update(value.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        // URL-safe alphabet with no padding, so the output never contains '+', '/' or '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    }
}
