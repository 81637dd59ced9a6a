/*
 * Bundles a URL with a trust-manager override flag, a servlet URI and a domain flag; the
 * constructor sets them, and the getters return them, with isDomainRequest returning useDomain.
 */
package com.zoho.scheduler;

class WrappedURL {
	String url;
	boolean overrideTrustManager;
	String servletUri;
	boolean useDomain;
	
	WrappedURL(String url, boolean overrideTrustManager, String servletUri, boolean useDomain) {
		this.url = url;
		this.overrideTrustManager = overrideTrustManager;
		this.servletUri = servletUri;
		this.useDomain = useDomain;
	}

	public String getUrl() {
		return url;
	}

	public boolean isOverrideTrustManager() {
		return overrideTrustManager;
	}

	public String getServletUri() {
		return servletUri;
	}

	public boolean isDomainRequest() {
		return useDomain;
	}
}
