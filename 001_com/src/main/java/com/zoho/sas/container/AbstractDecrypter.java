/*
 * Loads a key from the Linux kernel keyring when constructed, by running two keyctl commands
 * through /bin/sh, and base64-decodes it into the key bytes that subclasses use. The constructor
 * then registers the new instance as the process-wide decrypter in DbSecret. Subclasses implement
 * decrypt and may call validateLength to reject inputs longer than the limit passed to the
 * constructor. Construction throws if either command exits non-zero, prints nothing, or the search
 * prints a non-numeric id.
 */
package com.zoho.sas.container;

import com.zoho.conf.Decrypter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractDecrypter implements Decrypter
{
    private static final Logger LOGGER = Logger.getLogger(AbstractDecrypter.class.getName());
    private static final String KEY_NAME = "zcp-zs-kek";
    /**
     * keyctl search prints the numeric id of the user-type key with this description in the named
     * keyring; that id feeds GET_KEY_FROM_KEYRING.
     */
    private static final String GET_KEY_ID_FROM_KEYRING = "keyctl search %:zcp_keyring user " + KEY_NAME;
    private static final String GET_KEY_FROM_KEYRING = "keyctl print %s";

    /**
     * Decoded once in the constructor and read directly by subclasses, such as Krypton's cipher
     * setup.
     */
    protected byte[] key;
    private final int maxValueLength;

    public AbstractDecrypter(int maxValueLength) throws Exception
    {
        this.maxValueLength = maxValueLength;

        // The key is fetched and decoded before registration, so a failed fetch or decode leaves
        // DbSecret unchanged. Registration runs before any subclass constructor body.
        String base64EncodedKey = fetchKey();
        this.key = Base64.getDecoder().decode(base64EncodedKey);
        DbSecret.setDecrypter(this);
    }
    
    public abstract String decrypt(String encryptedValue);
    
    protected void validateLength(String encryptedValue)
    {
        int strLength = encryptedValue.length();
        // The limit is inclusive: with a maximum of 100, a 100-character value passes and a
        // 101-character value throws.
        if (strLength > maxValueLength)
        {
            String error = String.format("Input string length %s exceeds maximum length %s", strLength, maxValueLength);
            throw new IllegalArgumentException(error);
        }
    }

    private String fetchKey() throws Exception {
        LOGGER.log(Level.INFO, "Fetching key from keyring: {0}", KEY_NAME);
        String idStr = executeCommand(GET_KEY_ID_FROM_KEYRING);
        // The output has already been trimmed, so its trailing newline is gone; any other text
        // makes parseLong throw NumberFormatException.
        long keyId = Long.parseLong(idStr);
        return executeCommand(String.format(GET_KEY_FROM_KEYRING, keyId));
    }

    private String executeCommand(String cmd) throws Exception {
        String[] cmdArr = new String[]{"/bin/sh", "-c", cmd};
        Process process = Runtime.getRuntime().exec(cmdArr);

        int exitStatus = process.waitFor();
        // A zero exit status with blank output is still treated as a missing key.
        if(exitStatus == 0) {
            String output = read(process.getInputStream()).trim();
            if (output.isEmpty()) {
                String errorMessage = String.format("Key: %s is not found", KEY_NAME);
                throw new RuntimeException(errorMessage);
            }
            return output;
        }
        // On a non-zero exit, both streams go into the message so the keyctl error shows in the
        // exception.
        String error = read(process.getErrorStream()).trim();
        String output = read(process.getInputStream()).trim();

        String errorMessage = String.format("Could not fetch key: %s, exit status: %d, error: '%s', output: '%s'",
                KEY_NAME, exitStatus, error, output);
        throw new RuntimeException(errorMessage);
    }

    private String read(InputStream inputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        String line = null;
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Each line gets a trailing "\n", so output "42" becomes "42\n"; callers trim before
            // use.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
        }
        return content.toString();
    }
}
