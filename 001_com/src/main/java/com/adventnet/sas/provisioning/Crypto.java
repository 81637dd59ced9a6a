/*
 * String encryption contract whose implementations release their key through close.
 */
package com.adventnet.sas.provisioning;

interface Crypto extends AutoCloseable{
	String encrypt(String s) throws Exception ;
	String decrypt(String s) throws Exception;
	String decryptSilently(String s) throws Exception ;

}
