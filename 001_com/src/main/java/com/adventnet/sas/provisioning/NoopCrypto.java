/*
 * Implements Crypto as an identity: encrypt, decrypt and decryptSilently each return the given
 * value unchanged, and close does nothing.
 */
package com.adventnet.sas.provisioning;

class NoopCrypto implements Crypto, AutoCloseable {
    @Override
    public String encrypt(String value) throws Exception {
        return value;
    }

    @Override
    public String decrypt(String value) throws Exception {
        return value;
    }

    @Override
    public String decryptSilently(String value) throws Exception {
        return value;
    }

    @Override
    public void close() throws Exception {}
}
