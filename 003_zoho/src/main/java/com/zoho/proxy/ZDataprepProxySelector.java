/*
 * Routes JVM proxy selection so that raw "socket" connections to hosts SocksProxyAPI accepts go
 * through a SOCKS proxy, and hands every other URI to SASProxySelector. Both constructors fill the
 * host, port and credentials first and then install a process-wide default Authenticator. That
 * Authenticator reads the username and password fields each time it is asked, so it sees their
 * current values. When a SOCKS connection fails, the host is removed through SocksProxyAPI before
 * the failure is logged and passed to the parent.
 */
package com.zoho.proxy;

import com.zoho.analytics.db.connectivity.socks.SocksProxyAPI;
import com.zoho.conf.Configuration;
import com.zoho.config.DPIOUtil;
import com.zoho.sas.proxy.SASProxySelector;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ZDataprepProxySelector extends SASProxySelector {
        String primaryHost;
        Integer socksProxyPort;
        String username;
        String password; 

        /**
         * Reads the proxy host, SOCKS port, username and password from Configuration; the stored
         * password passes through checkAndDecrypt before it is kept.
         */
        public ZDataprepProxySelector() throws Exception {
            super();
            this.primaryHost = Configuration.getString("com.zoho.sas.proxy.server.primary");
            this.socksProxyPort = Configuration.getInteger("com.zoho.socks.proxy.port");
            this.username = Configuration.getString("com.zoho.sas.proxy.username");
            this.password = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(Configuration.getString("com.zoho.sas.proxy.password"));
            setAuthenticator();
        }

        /**
         * The plain password argument goes to the parent as given, while this class keeps only the
         * checkAndDecrypt result for its Authenticator.
         */
        public ZDataprepProxySelector(String primary, int socksProxyPort, String login, String password, String domains) throws Exception {
            super(primary, socksProxyPort, login, password, domains);
            this.primaryHost = primary;
            this.socksProxyPort = socksProxyPort;
            this.username = login;
            this.password = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password);
            setAuthenticator();
        }
        
        /**
         * Authenticator.setDefault replaces the single JVM-wide authenticator, so the selector
         * built most recently supplies credentials for every connection in the process.
         */
        private void setAuthenticator() {
        	 Authenticator authenticator = new Authenticator() {
        		    public PasswordAuthentication getPasswordAuthentication() {
        		    	// SOCKS5 requests come only from the SOCKS proxy itself and carry no PROXY requestor type.
        		    	if (getRequestorType() != Authenticator.RequestorType.PROXY && !"SOCKS5".equalsIgnoreCase(getRequestingProtocol())) {
        		    		return null;
        		    	}
        		    	return (new PasswordAuthentication(username, password.toCharArray()));
        	       }
        		};
        	Authenticator.setDefault(authenticator);
		}

		@Override
        public List<Proxy> select(URI uri) {
        	// Both conditions must hold: the scheme check limits this branch to plain socket URIs,
        	// and the host must also pass SocksProxyAPI.
        	if("socket".equalsIgnoreCase(uri.getScheme()) && SocksProxyAPI.canUseSocksProxyForHost(uri.getHost())) {
        		List<Proxy> proxyList = new ArrayList<Proxy>();
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(primaryHost,socksProxyPort));
                proxyList.add(proxy);
                return proxyList;
        	} else {
        		return super.select(uri);
        	}
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        	// The same test as select decides which failures belong to the SOCKS branch; only
        	// those hosts are removed, but every failure is logged and passed on.
        	if("socket".equalsIgnoreCase(uri.getScheme()) && SocksProxyAPI.canUseSocksProxyForHost(uri.getHost())) {
        		SocksProxyAPI.removeHostFromUsingSocksProxyForHost(uri.getHost());
        	}
        	DPIOUtil.logError(ioe);
            super.connectFailed(uri, sa, ioe);
        }
    }
