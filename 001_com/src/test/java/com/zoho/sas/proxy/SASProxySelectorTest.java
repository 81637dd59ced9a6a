/*
 * Checks that SASProxySelector, built from system properties, returns primary then secondary HTTP
 * proxies for outside hosts. Private addresses, excluded domains and non-HTTP schemes go direct.
 * Repeated connect failures swap the proxy order, and Configuration changes made afterwards reach
 * the existing selector. After each test the keys are cleared and the previous default selector is
 * reinstalled.
 */
package com.zoho.sas.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Outbound HTTP goes through the acting proxy, with the other as fallback; local and excluded hosts go direct. */
class SASProxySelectorTest {

	/**
	 * The domains value *.corp:false marks hosts under .corp as not proxied.
	 */
	private static final Map<String, String> CONF = Map.of("com.zoho.sas.proxy.server.primary", "127.0.0.1", "com.zoho.sas.proxy.server.secondary", "127.0.0.2",
			"com.zoho.sas.proxy.port", "3128", "com.zoho.sas.proxy.domains", "*.corp:false", "com.zoho.sas.proxy.enable", "true");
	/**
	 * Captured when each test instance is created, so restore() can put back whatever selector was
	 * the default before the test.
	 */
	private final ProxySelector before = ProxySelector.getDefault();

	@AfterEach
	void restore() {
		// Setting each key to null clears it in Configuration, so one test's values do not reach
		// the next.
		CONF.keySet().forEach(k -> Configuration.set(k, null));
		ProxySelector.setDefault(before);
	}

	private static Proxy http(String host, int port) {
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	@Test
	void choosesProxiesAndFailsOver() throws Exception {
		// The properties are set before the selector is built, because the constructor reads them.
		CONF.forEach(System::setProperty);
		SASProxySelector selector = new SASProxySelector();
		URI web = new URI("http://203.0.113.5/api");
		assertEquals(List.of(http("127.0.0.1", 3128), http("127.0.0.2", 3128)), selector.select(web));
		// A private 10.x address, an excluded .corp host and an ftp URI each get NO_PROXY.
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(new URI("http://10.1.2.3/")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(new URI("https://db.corp/")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(new URI("ftp://203.0.113.5/")));

		// Five failures through the primary put the secondary first in the returned list.
		for (int i = 0; i < 5; i++) {
			selector.connectFailed(web, null, new IOException("refused"));
		}
		assertEquals(List.of(http("127.0.0.2", 3128), http("127.0.0.1", 3128)), selector.select(web));

		// Settings changed at run time reach the installed selector.
		Configuration.set("com.zoho.sas.proxy.port", "8080");
		// The new port applies at once, and the order after the failures above is kept.
		assertEquals(http("127.0.0.2", 8080), selector.select(web).get(0));
		Configuration.set("com.zoho.sas.proxy.enable", "true");
		// Setting enable again leaves this same selector installed as the JVM default.
		assertSame(selector, ProxySelector.getDefault());
	}

	@Test
	void reloadedDomainsReplaceTheOldList() throws Exception {
		CONF.forEach(System::setProperty);
		SASProxySelector selector = new SASProxySelector();
		URI corp = new URI("https://db.corp/");
		// The reload replaces *.corp with *.lan, so db.lan goes direct.
		Configuration.set("com.zoho.sas.proxy.domains", "*.lan:false");
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(new URI("https://db.lan/")));
		assertEquals(http("127.0.0.1", 3128), selector.select(corp).get(0), "a pattern dropped from the list still decides");
		Configuration.set("com.zoho.sas.proxy.domains", null);
		assertEquals(http("127.0.0.1", 3128), selector.select(new URI("https://db.lan/")).get(0), "with no list every host is proxied");
	}
}
