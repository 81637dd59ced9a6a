package com.adventnet.sas.moveds;

import com.github.shyiko.mysql.binlog.network.DefaultSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the binlog connection in PREFERRED mode, as MySQL clients do it: the stream is
 * encrypted, the server certificate is not verified.
 */
public class BinLogSSLSocketFactory extends DefaultSSLSocketFactory {

	public BinLogSSLSocketFactory() {
		super("TLSv1.2");
	}

	@Override
	protected void initSSLContext(SSLContext sc) throws GeneralSecurityException {
		sc.init(null, new TrustManager[] {new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
	}
}
