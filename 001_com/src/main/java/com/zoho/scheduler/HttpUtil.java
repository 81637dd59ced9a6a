/*
 * Sends JSON POST requests to the task engine over HttpURLConnection and returns the response body
 * as text. init reads the timeouts and builds one shared TLS socket factory. That factory trusts
 * either the JDK CAs plus certificates from a fixed file, or any certificate and host name.
 * getConnection applies it only to URLs that ask for the override. sendHttpRequest opens a fresh
 * connection per attempt and retries once on IOException; for requests not sent by domain name, it
 * first switches to a domain URL and drops the cached IP. Only 200 and 201 count as success; other
 * codes raise an Exception carrying the code and message.
 */
package com.zoho.scheduler;

import com.zoho.conf.Configuration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

	/**
	 * Milliseconds; these defaults stay in effect when loadTimeoutConfigurations fails.
	 */
	private static int connect_timeout = 6000;
	private static int read_timeout = 30000;
	private static final String HTTP_POST = "POST";
	private static final Logger LOGGER = Logger.getLogger(HttpUtil.class.getName());
	private static final String HTTP_RESPONSE_MSG = "Response code: %s; Response message: %s";
	/**
	 * Request header set to "y" when a retry switches to the domain URL.
	 */
	private static final String DOMAIN_NAME_HEADER = "s";
	private static final int IO_EXCEPTION_RETRY_LIMIT = 1;
	private static final String BULLET_ROOT_CERT_FILE_PATH = "/home/sas/.bullet-ext/ca.crt";
	private static final String CERTIFICATE_TYPE = "X.509";
	/**
	 * Stays null until an SSL setup succeeds; while null, getConnection opens connections without
	 * a custom trust setup.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	/**
	 * Set only in trust-all mode, so in the normal mode the default host name check applies.
	 */
	private static HostnameVerifier allowAllHosts = null;
	
	/**
	 * SSL setup errors are logged, not thrown. Startup therefore continues with sslSocketFactory
	 * left null and connections on the JVM defaults.
	 */
	public static void init() throws Exception {
		
		loadTimeoutConfigurations();
		
		boolean trustAllCerts = Configuration.getBoolean("taskengine.trust.allcerts", "false");
		
		try			 
		{
			if (trustAllCerts)
			{
				LOGGER.log(Level.INFO, "Trust all certs is true.");
				initializeDummySSLContext();
			}
			else
			{
				initializeSSLContext();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to initialize trust manager for TaskEngine calls.", e);
		}
		
		
	}
	
	public static String sendHttpPostRequest(WrappedURL wrappedUrl, String data, HashMap<String, String> reqHeaders,
			Map<String, List<String>> respHeaders) throws Exception 
	{
		return sendHttpRequest(wrappedUrl, data, HTTP_POST, reqHeaders, respHeaders, IO_EXCEPTION_RETRY_LIMIT);
	}

	/**
	 * retries counts extra attempts after the first. With 1, a first IOException sets
	 * retryAttempts to 1 and loops again; a second makes it 2, which is greater than 1, and is
	 * thrown. Other failures, including the non-success Exception built below, are logged at
	 * SEVERE and rethrown without retry. Streams and the connection are closed in finally before
	 * every loop or break.
	 */
	private static String sendHttpRequest(WrappedURL wrappedUrl, String data, String method,
			HashMap<String, String> reqHeaders, Map<String, List<String>> respHeaders, int retries) throws Exception 
	{
		String response = null;
		int retryAttempts = 0;
		while (true)
		{
			HttpURLConnection connection = null;
			OutputStream output = null;
			InputStream in = null;
			try {
				LOGGER.log(Level.FINE, "Request to server with Url: {0}", wrappedUrl.getUrl());
				connection = getConnection(wrappedUrl);
				connection.setRequestMethod(method);
				setHeaders(connection,reqHeaders);
				if(data != null)
				{
					// The fixed length is the UTF-8 byte count, not the character count: "é" is
					// one char but two bytes.
					byte[] dataBytes = data.getBytes("UTF-8");
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(dataBytes.length);
					connection.setRequestProperty( "mi.invoke.domain", "taskengine" );
					output = connection.getOutputStream();
					writeData(output, dataBytes);
				}
				int responseCode = connection.getResponseCode();
				boolean isSuccessResponse = responseCode == 200 || responseCode == 201;
				in = isSuccessResponse ? connection.getInputStream() : connection.getErrorStream();
				response = readData(in);                                   
				Map<String, List<String>> resHdrs = connection.getHeaderFields();
				if(respHeaders !=null)
				{
					respHeaders.putAll(resHdrs);
					// HttpURLConnection stores the status line under the null key, so removing it
					// leaves only named headers.
					respHeaders.remove(null);
				}
				if (!isSuccessResponse) {
					String responseMsg = String.format(HTTP_RESPONSE_MSG, responseCode,connection.getResponseMessage() );
					throw new Exception(responseMsg);
				}
				LOGGER.log(Level.FINE, "Response from Server: {0}", response);
			} catch (IOException ioExcp) {
				++retryAttempts;
				if (retryAttempts > retries) {
					LOGGER.log(Level.FINE, "Exception Occurred: ", ioExcp);
					throw ioExcp;
				}
				LOGGER.log(Level.FINE,
						"IOException occurred while connecting to TaskEngine... Will retry once. Exception Message: {0}",
						ioExcp.getMessage());
				LOGGER.log(Level.FINEST, "Exception occurred, It will be retried: ", ioExcp);

				// Request without the domain failed: remove the IP address from in-memory
				// and retry with a new WrappedURL built from the lvs url.
				if (!wrappedUrl.isDomainRequest())
				{
					// This path needs a non-null reqHeaders with a numeric "q" entry, because the
					// map is modified and "q" is parsed as the queue ID.
					String url = HTTPRequestInvoker.getUrlString(wrappedUrl);
					wrappedUrl = new WrappedURL(url, false, wrappedUrl.getServletUri(), true);
					reqHeaders.put(DOMAIN_NAME_HEADER, "y");
					HTTPRequestInvoker.removeIPForQueue(Long.valueOf(reqHeaders.get("q")));
				}
				continue;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while making request ", e);
				throw e;
			} finally {
				closeConnectionAndStreams(connection, in, output);
			}
			break;
		}
		return response;
	}

	private static void closeConnectionAndStreams(HttpURLConnection connection, InputStream in,
			OutputStream output) throws IOException {
		if (output != null){
			output.close();
		}
		if (in != null) {
			in.close();
		}
		if (connection != null){
			connection.disconnect();
		}
	}

	/**
	 * Lines are joined without separators, so line breaks in the body are dropped.
	 */
	private static String readData(InputStream in) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		if (in == null)
		{
			return builder.toString();
		}
		try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(in, "UTF-8")))
		{
			String str = null;
			while ((str = bufReader.readLine()) != null)
			{
				builder.append(str);
			}
		}
		return builder.toString();
	}

	private static void writeData(OutputStream outputStream, byte[] dataBytes) throws IOException
	{
		outputStream.write(dataBytes);
		outputStream.flush();
	}

	private static void setHeaders(HttpURLConnection connection, HashMap<String, String> headers) throws Exception {
		if( headers != null )
		{
			for (Map.Entry<String, String> header : headers.entrySet()) 
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * When the override path is taken, the URL must be https, because the connection is cast to
	 * HttpsURLConnection. Either way proxies are bypassed and both timeouts come from the
	 * configured fields.
	 */
	private static HttpURLConnection getConnection(WrappedURL wrappedUrl) throws IOException
	{
		URL url = new URL(wrappedUrl.getUrl());
		HttpURLConnection con = null;
		
		if (wrappedUrl.isOverrideTrustManager() && sslSocketFactory != null)
		{
			HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			httpsCon.setSSLSocketFactory(sslSocketFactory);
			
			if (allowAllHosts != null)
			{
				httpsCon.setHostnameVerifier(allowAllHosts);
			}
			con = httpsCon;
		}
		else
		{
			con = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
		}
		
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		con.setRequestProperty("Accept", "application/json");
		con.setConnectTimeout(connect_timeout);
		con.setReadTimeout(read_timeout);
		con.setDoInput(true);
		return con;
	}
	
	/**
	 * The read timeout is set first. If the grid connect-timeout lookup then throws, the new read
	 * timeout is kept and the connect timeout stays at 6000 ms.
	 */
	private static void loadTimeoutConfigurations()
	{
		try{
			read_timeout = Configuration.getInteger("taskengine.client.read.timeout", 30000);
			connect_timeout = com.adventnet.sas.provisioning.Configuration.getInt("sg-lvs-connect-timeout");
		}catch(Exception e){
			LOGGER.log(Level.FINE, "Exception while getting connect timeout from grid configuration. Default 6 sec is used as connect timeout. Message: {0}", e.getMessage());
		}
	}
	
	/**
	 * Builds an empty in-memory key store and copies every CA that the JDK's default trust
	 * managers accept into it as caCert1, caCert2 and so on. It then adds the certificates from
	 * the fixed file, continuing the numbering: with 140 JDK CAs, those fill caCert1..caCert140
	 * and the file's first certificate becomes caCert141. The resulting factory trusts both sets.
	 * A missing file throws before the factory is set.
	 */
	private static void initializeSSLContext() throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException
	{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		TrustManagerFactory jdkTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		jdkTmf.init((KeyStore) null);
		int certInd = 1;
		List<TrustManager> trustManagers = Arrays.asList(jdkTmf.getTrustManagers());
		for (TrustManager tm: trustManagers)
		{
			if (tm instanceof X509TrustManager)
			{
				X509TrustManager x509Tm = (X509TrustManager) tm;
				List<X509Certificate> caCerts = Arrays.asList(x509Tm.getAcceptedIssuers());
				for (X509Certificate cert: caCerts)
				{
					keyStore.setCertificateEntry("caCert"+certInd++, cert);
				}
			}
		}
		CertificateFactory bulletCF = CertificateFactory.getInstance(CERTIFICATE_TYPE);
		X509Certificate[] caCerts = null;
		try(InputStream is = new FileInputStream(BULLET_ROOT_CERT_FILE_PATH))
		{
			caCerts = bulletCF.generateCertificates(is).toArray(new X509Certificate[0]);
			is.close();
		}
		for(X509Certificate cert : caCerts)
		{
			keyStore.setCertificateEntry("caCert"+certInd++, cert);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
		sslSocketFactory = sslContext.getSocketFactory();
		LOGGER.log(Level.INFO, "Bullet certificate loaded to the trust-store.");
	}
	/**
	 * Installs a trust manager whose checks never throw and a host name verifier that returns
	 * true. Any server certificate and host name therefore pass on connections that use the
	 * override.
	 */
	private static void initializeDummySSLContext() throws NoSuchAlgorithmException, KeyManagementException
	{
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
		{
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
            {
                
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
            {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        }};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAllCerts, new SecureRandom());
		sslSocketFactory = sslContext.getSocketFactory();
		allowAllHosts = new HostnameVerifier() 
		{
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

	}
}
