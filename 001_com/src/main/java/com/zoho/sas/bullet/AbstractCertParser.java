/*
 * Holds a node's PEM certificate text, CA text and private key, and turns them into the objects
 * that CertParser callers ask for. Subclass constructors fill the three protected fields: loadCert
 * and loadCa read whole files as UTF-8 text, and the key comes from an external command run
 * through executeCommand. partialCertChain and trustAnchors scan the stored text for PEM blocks
 * with generateX509Certs on every call, so certificates are parsed again each time.
 */
package com.zoho.sas.bullet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractCertParser implements CertParser
{
    private static final Logger LOGGER = Logger.getLogger(AbstractCertParser.class.getName());

    static final String BEGIN_CERTIFICATE_LITERAL = "-----BEGIN CERTIFICATE-----";

    static final String CERTIFCATE_TYPE = "X509";

    static final String END_CERTIFICATE_LITERAL = "-----END CERTIFICATE-----";

    /**
     * Subclasses pass this to KeyFactory, so only elliptic-curve PKCS#8 keys decode; a key of
     * another type fails in generatePrivate.
     */
    static final String KEY_ALGORITHM = "EC";

    static final String TEMP_FILE_NAME_PREFIX = "bulletpk";

    static final String DER_FILE_FORMAT = ".der";

    /**
     * PEM text read by loadCa; empty text makes trustAnchors return an empty Optional, and if it
     * was never loaded the null value throws there.
     */
    protected String ca;

    protected String cert;

    protected PrivateKey privateKey;

    /**
     * Loads the Certificate from the provided path.
     * @param path Location of the Certificate
     * @throws IOException Throws if the file does not exist or invalid
     */
    protected void loadCert(Path path) throws IOException
    {
        cert = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    protected void loadCa(Path path) throws IOException
    {
        ca = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Executes the command and decrypt the latest private key.
     * Failures are logged and rethrown as IllegalStateException.
     * @param cmd Command to be executed
     */
    protected void executeCommand(String cmd)
    {
        try
        {
            // The whole command goes to /bin/sh -c as one string, so the shell splits its words;
            // waitFor blocks until the process exits.
            String[] cmdArr =  {"/bin/sh", "-c", cmd};
            Process process = Runtime.getRuntime().exec(cmdArr);
            int exitStatus = process.waitFor();
            if(exitStatus != 0)
            {
                // Stderr is read only on failure, so its trimmed text becomes the exception
                // message.
                String error = read(process.getErrorStream()).trim(),errorMessage = String.format("Failed to decrypt private key: %s", error);
                // A non-zero exit is thrown to reach the warning log below, which rethrows it
                // to the caller.
                throw new Exception(errorMessage);
            }
            LOGGER.log(Level.FINE, "Private key decrypted successfully.");
        }
        catch (Exception e)
        {
            // Restores the interrupt flag before wrapping, since catching InterruptedException
            // clears it; every failure, including a non-zero exit or an IOException from exec,
            // leaves as IllegalStateException.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            LOGGER.log(Level.WARNING, "Failed to decrypt Private Key: ", e);
            throw new IllegalStateException("Failed to decrypt Private Key", e);
        }
    }

    /**
     * Reads lines with the platform default charset, adds a newline after each, and closes the
     * stream when done.
     */
    private String read(InputStream inputStream) throws IOException
    {
        StringBuilder content = new StringBuilder();
        String line = null;
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream)))
        {
            while((line = bufferedReader.readLine()) != null)
            {
                content.append(line);
                content.append("\n");
            }
        }
        return content.toString();
    }

    /**
     * Generates list of X509Certs present in the passed in input
     * @param certificate input string, which may contain more than one X509 certificates
     * @return List of generated Certificates
     * @throws CertificateException
     */
    private List<X509Certificate> generateX509Certs(String certificate) throws CertificateException
    {
        List<X509Certificate> certs = new ArrayList<>();
        // Lazily matches from each BEGIN marker to the nearest END marker; the body may span lines
        // but may not contain '<', so such a block is skipped, and text outside the markers is
        // ignored. Each body is rewrapped with the markers on their own lines before parsing.
        Pattern p = Pattern.compile(Pattern.quote(BEGIN_CERTIFICATE_LITERAL) + "([^<]*?)" + Pattern.quote(END_CERTIFICATE_LITERAL));
        Matcher m = p.matcher(certificate);
        while (m.find())
        {
            String cert = new StringJoiner("\n")
                    .add(BEGIN_CERTIFICATE_LITERAL)
                    .add(m.group(1))
                    .add(END_CERTIFICATE_LITERAL)
                    .toString();
            // A malformed block throws CertificateException, and the certificates already parsed
            // from the same text are discarded.
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance(CERTIFCATE_TYPE).generateCertificate(new ByteArrayInputStream(cert.getBytes()));
            certs.add(c);
        }
        return certs;
    }

    @Override
    public Optional<List<X509Certificate>> partialCertChain() throws CertificateException
    {
        // Empty text gives an empty Optional, but text with no matching PEM block gives a present,
        // empty list.
        if (cert.isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(generateX509Certs(cert));
    }

    @Override
    public Optional<Set<TrustAnchor>> trustAnchors() throws CertificateException
    {
        if (ca.isEmpty())
        {
            return Optional.empty();
        }
        List<X509Certificate> trusts = generateX509Certs(ca);
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

        // Unlike partialCertChain, text with no PEM blocks also yields an empty Optional, so a
        // present set always holds at least one anchor.
        if (trusts.isEmpty())
        {
            return Optional.empty();
        }

        for (X509Certificate trust : trusts)
        {
            trustAnchors.add(new TrustAnchor(trust, null));
        }

        return Optional.of(trustAnchors);
    }

    @Override
    public PrivateKey privateKey()
    {
        return privateKey;
    }

}
