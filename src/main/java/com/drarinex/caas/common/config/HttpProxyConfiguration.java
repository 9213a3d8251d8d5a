package com.drarinex.caas.common.config;

/**
 * An HTTP proxy for one protocol ("http" or "https"), as given by the Maven settings or the
 * Java proxy system properties.
 */
public class HttpProxyConfiguration {

	private final String hostname;
	private final int port;
	private final String username;
	private final String password;
	private final String protocol;
	private final String nonProxyHosts;

	/**
	 * @param username may be null when the proxy needs no credentials; so may the password.
	 * @param protocol the protocol of the URLs that go through this proxy.
	 * @param nonProxyHosts host patterns separated by '|' (e.g. "localhost|*.example.com") that
	 *            are reached directly; may be null.
	 */
	public HttpProxyConfiguration(String hostname, int port, String username, String password, String protocol, String nonProxyHosts) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.protocol = protocol;
		this.nonProxyHosts = nonProxyHosts;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}
}
