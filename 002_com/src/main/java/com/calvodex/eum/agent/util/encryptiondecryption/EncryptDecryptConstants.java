package com.calvodex.eum.agent.util.encryptiondecryption;

/**
 * @Description <code>interface EncryptDecryptConstants</code> holds constants used in encryption and decryption
 */
public interface EncryptDecryptConstants {
	
	public static final String ENCRYPTKEY="ENCRYPTKEY";
	public static final String VERSION = "version";
	public static final String VERSION_1 = "version1";
}
