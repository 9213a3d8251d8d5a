/*
 * Builds a selector from three proxy configurations, two for https and one for http. It checks
 * that select picks a proxy by the URI's scheme and uses the first https entry. It also checks
 * that an empty list comes back for hosts on the non-proxy list and for a scheme with no
 * configuration.
 */
package com.drarinex.caas.common.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarinex.caas.common.config.HttpProxyConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ClientProxySelectorTest {

	@Test
	public void proxyOfTheSchemeIsChosenExceptForNonProxyHosts() throws Exception {
		// The last argument separates host patterns with '|' and allows '*'; the https empty-list
		// checks below cover an exact name, a leading wildcard and a trailing one.
		ClientProxySelector selector = new ClientProxySelector(new HttpProxyConfiguration[] {
				new HttpProxyConfiguration("proxy.example.com", 3128, "user", "secret", "https", "localhost|*.internal.example.com|build-*"),
				new HttpProxyConfiguration("ignored.example.com", 1, null, null, "https", null),
				new HttpProxyConfiguration("plain.example.com", 8080, null, null, "http", null) });

		List<Proxy> proxies = selector.select(new URI("https://api.ondemand.drarinex.com/api/status"));
		assertEquals(1, proxies.size());
		assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
		InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
		assertEquals("proxy.example.com", address.getHostName());
		assertEquals(3128, address.getPort());
		assertEquals("plain.example.com", ((InetSocketAddress) selector.select(new URI("http://api.example.com/")).get(0).address()).getHostName());

		assertEquals(Collections.emptyList(), selector.select(new URI("https://localhost:8443/api")));
		assertEquals(Collections.emptyList(), selector.select(new URI("https://s3.internal.example.com/b/k")));
		assertEquals(Collections.emptyList(), selector.select(new URI("https://build-7.example.com/")));
		// With no entry for ftp, the lookup gives null and select gives an empty list rather than
		// failing.
		assertNull(selector.getHttpProxyConfiguration(new URI("ftp://files.example.com/")));
		assertEquals(Collections.emptyList(), selector.select(new URI("ftp://files.example.com/")));
	}
}
