package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.ClientFactory;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.filter.LoggingFilter;
import com.drarinex.caas.common.ssl.TLSOnlySocketFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.ILoggerFactory;

/**
 * This is the default implementation of ClientFactory.
 *
 */
public class ClientFactoryImpl implements ClientFactory {

	static {
		// Explicitly allow the jersey client to set the Host header
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/**
	 * The SLF4J logger factory used for the client's logging filter.
	 */
	protected final ILoggerFactory loggerFactory;

	private final ObjectMapper objectMapper;
	private final boolean useTestDNS;
	private final HttpProxyConfiguration httpProxyConfiguration;

	/**
	 * A client factory that does not handle HTTP proxy
	 * @param loggerFactory
	 * @param objectMapper
	 * @param useTestDNS
	 */
	public ClientFactoryImpl(
			final ILoggerFactory loggerFactory,
			final ObjectMapper objectMapper,
			final boolean useTestDNS) {
		this.loggerFactory = loggerFactory;
		this.objectMapper = objectMapper;
		this.useTestDNS = useTestDNS;
		this.httpProxyConfiguration = null;
	}

	/**
	 * A client factory that handles HTTP proxy
	 *
	 * @param loggerFactory
	 * @param objectMapper
	 * @param useTestDNS
	 * @param httpProxyConfiguration
	 */
	public ClientFactoryImpl(
			final ILoggerFactory loggerFactory,
			final ObjectMapper objectMapper,
			final boolean useTestDNS,
			final HttpProxyConfiguration httpProxyConfiguration) {
		this.loggerFactory = loggerFactory;
		this.objectMapper = objectMapper;
		this.useTestDNS = useTestDNS;
		this.httpProxyConfiguration = httpProxyConfiguration;
	}

	@Override
	public Client createClient() {
		// Create the Jackson provider with our custom object mapper
		final JacksonJsonProvider provider = new JacksonJsonProvider(objectMapper);

		// Create a Jersey client config and add Jackson for JSON serialization.
		final ClientConfig clientConfig =  new DefaultClientConfig();
		clientConfig.getSingletons().add(provider);

		HttpURLConnectionFactory httpURLConnectionFactory = null;
		if (null == httpProxyConfiguration) {
			httpURLConnectionFactory = new HttpConnectionFactoryImpl();
		} else {
			httpURLConnectionFactory = new HttpConnectionFactoryImpl(httpProxyConfiguration);
		}

		// Apply client handler
		final URLConnectionClientHandler urlConnectionClientHandler = new URLConnectionClientHandler(httpURLConnectionFactory);
		final Client client = new Client(urlConnectionClientHandler, clientConfig);

		// Add the logging filter
		client.addFilter(new LoggingFilter(loggerFactory));

		if (useTestDNS) {
			client.addFilter(new TestDNSFilter());
		}

		return client;
	}

	/**
	 * Construct and open an HttpURLConnection based on provided configuration in case an HTTP proxy is needed
	 */
	protected class HttpConnectionFactoryImpl implements HttpURLConnectionFactory {

		private Proxy proxy = null;
		private HttpProxyConfiguration httpProxyConfiguration ;
		private String protocol;
		private String[] nonProxyHosts = new String[0];

		public HttpConnectionFactoryImpl() {
			super();
		}

		public HttpConnectionFactoryImpl(final HttpProxyConfiguration httpProxyConfiguration) {
			this.httpProxyConfiguration = Preconditions.checkNotNull(httpProxyConfiguration);
			this.proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(httpProxyConfiguration.getHostname(),
							httpProxyConfiguration.getPort()));
			final String nonProxyHostsStr = httpProxyConfiguration.getNonProxyHosts();
			if (null != nonProxyHostsStr) {
				nonProxyHosts = nonProxyHostsStr.split("\\|");
			}
			this.protocol = httpProxyConfiguration.getProtocol();
		}

		/**
		 * Open a connection to the provided URL optionally using configured proxy taking into consideration the if
		 * the protocol and host has to be proxied.
		 *
		 * @param url
		 * @return an HttpURLConnection
		 * @throws IOException
		 */
		@Override
		public HttpURLConnection getHttpURLConnection(final URL url) throws IOException {
			if (null != proxy){
				if (shouldProxyURL(url, protocol, nonProxyHosts)) {
					if(!Strings.isNullOrEmpty(httpProxyConfiguration.getUsername()) && !Strings.isNullOrEmpty(httpProxyConfiguration.getPassword())){
						Authenticator.setDefault (new Authenticator() {
							@Override
							public PasswordAuthentication getPasswordAuthentication() {
								if(RequestorType.PROXY == getRequestorType()) {
									final String requestingProtocol = getRequestingProtocol();
									final String requestingHost = getRequestingHost();
									final int requestingPort = getRequestingPort();
									if (null != requestingProtocol && null != requestingHost
											&& (requestingProtocol.equalsIgnoreCase("http")
											||requestingProtocol.equalsIgnoreCase("https"))
											&& requestingHost
											.equalsIgnoreCase(httpProxyConfiguration.getHostname())
											&& requestingPort == httpProxyConfiguration.getPort() ){
										return new PasswordAuthentication(
												httpProxyConfiguration.getUsername(),
												httpProxyConfiguration.getPassword().toCharArray());
									}
								}
								return null;
							}
						});
					}
					return disableSSL3((HttpURLConnection)url.openConnection(proxy));
				}
			}
			return disableSSL3((HttpURLConnection)url.openConnection());
		}
		
		/**
		 * Ensure that no connections happen with SSL3.
		 * 
		 * @param connection
		 * @return the same connection, with a TLS-only socket factory if it is an HTTPS connection
		 */
		private HttpURLConnection disableSSL3(HttpURLConnection connection) {
			if(connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
				final SSLSocketFactory defaultFactory = getDefaultSSLContext().getSocketFactory();
				final SSLSocketFactory ssl3DisabledFactory = new TLSOnlySocketFactory(defaultFactory);
				httpsConnection.setSSLSocketFactory(ssl3DisabledFactory);
			}
			return connection;
		}

		private SSLContext getDefaultSSLContext() {
			try {
				return SSLContext.getDefault();
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("SSL not available", e);
			}
		}

		/**
		 * NonProxy hosts support '*' as matcher at the start or end of the Hostname.
		 *
		 * @param url
		 * @param protocol
		 * @param nonProxyHosts
		 * @return whether the URL should be opened via proxy
		 */
		private boolean shouldProxyURL(final URL url, final String protocol, final String[] nonProxyHosts) {
			if ((null != protocol && url.getProtocol().equalsIgnoreCase(protocol)) || null == protocol) {
				final String host = url.getHost().toLowerCase();
				for (final String nonProxyHost : nonProxyHosts) {
					final String normalizedNonProxyHost = nonProxyHost.toLowerCase();
					// Leading *: exclude hosts ending with the rest of the pattern
					if (normalizedNonProxyHost.startsWith("*") && host.endsWith(normalizedNonProxyHost.substring(1))) {
						return false;
					}
					// Trailing *: exclude hosts starting with the rest of the pattern
					if (normalizedNonProxyHost.endsWith("*") && host.startsWith(normalizedNonProxyHost.substring(0, normalizedNonProxyHost.length() - 1))) {
						return false;
					}
					// Exclude based on the matching the string surrounded by *
					if (normalizedNonProxyHost.startsWith("*") && normalizedNonProxyHost.endsWith("*") && host.contains(normalizedNonProxyHost.substring(1, normalizedNonProxyHost.length() - 1))) {
						return false;
					}
					// Exclude based on the host
					if (host.equalsIgnoreCase(nonProxyHost)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}
}
