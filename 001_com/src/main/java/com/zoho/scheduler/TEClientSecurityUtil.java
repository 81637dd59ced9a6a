/*
 * Creates and uses elliptic-curve keys on the secp256r1 curve to sign client identity tokens.
 * generateKeyPair returns both keys as hex strings in JSON. getPrivateKey reverses that, reading
 * the encrypted JSON stored under the auth-key handshake value, decrypting it through
 * Configuration and rebuilding a PKCS#8 key. sign and getSignature each build a token of service
 * ID, current time in milliseconds and a hex ECDSA signature joined by hyphens, and differ only in
 * what is signed.
 */
package com.zoho.scheduler;

import com.adventnet.sas.provisioning.Configuration;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.StringJoiner;

import org.json.JSONObject;

public class TEClientSecurityUtil {

	private static final String KEY_ALGORITHM = "EC";
	private static final String RANDOM_ALGORITHM = "NativePRNGnonblocking";
	private static final String PROVIDER = "SUN";
	private static final String CURVE = "secp256r1";
	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

	public static final String PRIVATE_KEY = "private-key";
	public static final String PUBLIC_KEY = "public-key";
	public static final String AUTH_KEY = "auth-key";
	public static final String ADD_PUBLIC_KEY = "add-public-key";
	private static final char[] HEX= {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Builds a new generator per call, seeded from the non-blocking native random source of the
	 * SUN provider; throws if that source or provider is unavailable.
	 */
	private static KeyPairGenerator getKeyPairGeneratorInstance() throws Exception
	{
		KeyPairGenerator keyPairGen=  KeyPairGenerator.getInstance(KEY_ALGORITHM); 
		keyPairGen.initialize(new ECGenParameterSpec(CURVE),SecureRandom.getInstance(RANDOM_ALGORITHM,PROVIDER));
		return keyPairGen;	
	}


	static JSONObject generateKeyPair() throws Exception
	{
		KeyPair keyPair= getKeyPairGeneratorInstance().generateKeyPair();
		JSONObject keyPairJson = new JSONObject();
		keyPairJson.put(PRIVATE_KEY,BASE16_ENCODE(keyPair.getPrivate().getEncoded()));
		keyPairJson.put(PUBLIC_KEY, BASE16_ENCODE(keyPair.getPublic().getEncoded()));
		return keyPairJson;
	}	

	/**
	 * The token is serviceId-time-signature, where the signature covers only the service ID bytes
	 * in the default charset.
	 */
	static String sign() throws Exception
	{
		PrivateKey privateKey = getPrivateKey();
		String currTimeInMillis = String.valueOf(System.currentTimeMillis());
		String serviceId = HandShake.getServiceIDAsString();
		StringJoiner dataHash = new StringJoiner("-");
		dataHash.add(serviceId);
		dataHash.add(currTimeInMillis);
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM); 
		signature.initSign(privateKey);                      
		signature.update(serviceId.toString().getBytes());
		dataHash.add(BASE16_ENCODE(signature.sign()));
		return dataHash.toString();



	}
	/**
	 * Same token layout as sign, but the signature covers the timestamp string instead of the
	 * service ID.
	 */
	static String getSignature() throws Exception
	{
		PrivateKey privateKey = getPrivateKey();
		String currTimeInMillis = String.valueOf(System.currentTimeMillis());
		String serviceId = HandShake.getServiceIDAsString();
		StringJoiner dataHash = new StringJoiner("-");
		dataHash.add(serviceId);
		dataHash.add(currTimeInMillis);
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM); 
		signature.initSign(privateKey);                      
		signature.update(currTimeInMillis.toString().getBytes());
		dataHash.add(BASE16_ENCODE(signature.sign()));
		return dataHash.toString();
	}

	/**
	 * Expects the decrypted value to be a JSON object with a private-key entry holding hex-encoded
	 * PKCS#8 bytes, as generateKeyPair produces.
	 */
	static PrivateKey getPrivateKey() throws Exception
	{
		String encrypkeyPairJsonStr = HandShake.getValue(AUTH_KEY);
		String keyPairJsonStr = decrypt(encrypkeyPairJsonStr);
		String privateKeyStr = new JSONObject(keyPairJsonStr).getString(PRIVATE_KEY);
		byte[] decodedKey = BASE16_DECODE(privateKeyStr);
		KeyFactory kf = KeyFactory.getInstance(KEY_ALGORITHM);
		PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(decodedKey));
		return privateKey;
	}

	static PublicKey getPublicKeyFromString(String publicKeyStr) throws Exception
	{
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(BASE16_DECODE(publicKeyStr)));
	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first; the masks keep negative bytes in
	 * range, so byte 0xA7 (-89) becomes "a7".
	 */
	static String BASE16_ENCODE(byte[] input) 
	{
		char[] b16 = new char[input.length*2] ;
		int i=0;
		for(byte c:input)
		{
			int low = (c & 0x0f);
			int high = (c & 0xf0)>>4;
			b16[i++] = HEX[high];
			b16[i++] = HEX[low];
		}
		return new String(b16);
	}

	/**
	 * Reads two characters per byte, so "a7" gives (10 << 4) | 7 = 167, stored as byte -89. An odd
	 * length throws StringIndexOutOfBoundsException on the last pair, and a non-hex character
	 * makes Integer.decode throw NumberFormatException.
	 */
	static  byte[] BASE16_DECODE(String b16str) 
	{
		int len = b16str.length();
		byte[] out = new byte[len/2];
		int j=0;
		for( int i = 0; i < len; i+=2)
		{
			int c1 = INT(b16str.charAt(i));
			int  c2 = INT(b16str.charAt(i+1));
			int bt = (c1 << 4) | c2;
			out[j++] = (byte)bt;
		}
		return out;
	}
	private static int INT(char c)
	{
		return Integer.decode("0x"+c);
	}
	
	public static String encrypt(String key) throws Exception
	{
		return Configuration.encrypt(key);
	}
	public static String decrypt(String key) throws Exception
	{
		return Configuration.decrypt(key);
	}
}
