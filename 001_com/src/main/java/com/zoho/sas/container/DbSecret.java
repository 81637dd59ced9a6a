/*
 * Holds the single process-wide decrypter that AbstractDecrypter's constructor registers and
 * forwards decrypt calls to it, throwing IllegalStateException until one is registered.
 */
package com.zoho.sas.container;

import com.zoho.conf.Decrypter;

public class DbSecret
{
    private static Decrypter decrypter;
    
    static void setDecrypter(Decrypter decrypter)
    {
        DbSecret.decrypter = decrypter;
    }
    
    public static String decrypt(String encryptedValue)
    {
        if (decrypter == null)
        {
            throw new IllegalStateException("Cannot decrypt as there is no decrypter configured");
        }
        return decrypter.decrypt(encryptedValue);
    }
}
