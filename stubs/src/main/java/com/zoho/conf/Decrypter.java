/*
 * Stand-in for the app framework's Decrypter (com.zoho.conf), which can't be had.
 */
package com.zoho.conf;

/** Decrypts configuration values written as ENC(...). */
public interface Decrypter {

	String decrypt(String encryptedValue);
}
