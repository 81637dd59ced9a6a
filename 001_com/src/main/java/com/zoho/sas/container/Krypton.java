/*
 * Decrypts values whose first 32 hex characters encode an AES-CBC IV and whose remaining hex
 * encodes PKCS5-padded ciphertext, using the keyring key from AbstractDecrypter and returning
 * UTF-8 plaintext. Null and empty values come back unchanged, over-length values throw
 * IllegalArgumentException, and every other failure becomes a RuntimeException.
 */
package com.zoho.sas.container;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Krypton extends AbstractDecrypter
{
    private static final Logger LOGGER = Logger.getLogger(Krypton.class.getName());
    private static final String ALGORITHM = "AES";
    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";
    /**
     * 32 hex characters decode to 16 bytes, the AES block and IV size.
     */
    private static final int IV_LENGTH_CHARS = 32;
    private static final int CONVERSION_RADIX = 16;    

    public Krypton(int maxValueLength) throws Exception
    {
        super(maxValueLength);
        LOGGER.log(Level.INFO, "Krypton loaded");
    }

    @Override
    public String decrypt(String encryptedValue)
    {
        if (encryptedValue == null || encryptedValue.isEmpty())
        {
            return encryptedValue;
        }
        // The length limit counts hex characters, IV included.
        validateLength(encryptedValue);
        return decipher(encryptedValue);
    }

    private String decipher(String encryptedValue)
    {
        try
        {
            // Input shorter than 32 characters throws StringIndexOutOfBoundsException here, which
            // the catch wraps.
            String iv = encryptedValue.substring(0, IV_LENGTH_CHARS);
            String cipherText = encryptedValue.substring(IV_LENGTH_CHARS);
            Cipher cipher = decryptionCipher(bytes(iv));
            byte [] cipherTextBytes = bytes(cipherText);
            
            byte [] decryptedBytes = cipher.doFinal(cipherTextBytes, 0, cipherTextBytes.length);
            
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not decrypt the passed value", e);
        }
    }

    /**
     * Reads two hex characters per byte and drops a trailing odd character. For example, "0aff"
     * gives {10, -1}, since parseInt returns 255 for "ff" and the byte cast wraps it to -1.
     * Non-hex characters throw NumberFormatException.
     */
    private byte[] bytes(String hexString)
    {
        byte[] bytes = new byte[hexString.length()/2];
        
        for(int i = 0, byteCount = bytes.length; i < byteCount; i++)
        {
            int index = 2 * i;
            int v = Integer.parseInt(hexString.substring(index, index + 2), CONVERSION_RADIX);
            bytes[i] = (byte) v;
        }
        
        return bytes;
    }    
    
    /**
     * A new Cipher is built for each call, so calls share no cipher state. init throws unless the
     * key is 16, 24 or 32 bytes long.
     */
    private Cipher decryptionCipher(byte[] ivBytes) throws Exception
    {
        SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher;
    }
}
