package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.impl.OperatingSystemDependenciesImpl;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class ProxyRunTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	@Test
	public void apiAndS3GoThroughTheConfiguredProxies() throws Exception {
		// The stand-in is its own proxy: the API host does not resolve, so only the proxy reaches it.
		final int port = fixture.server.port();
		final String api = "http://drarinex-api.invalid:" + port;
		fixture.builder()
				.serverURLApi(api + "/api")
				.httpProxyConfigurations(new HttpProxyConfiguration[] {
						new HttpProxyConfiguration("127.0.0.1", port, null, null, "http", "localhost|*.example.com"),
						new HttpProxyConfiguration("127.0.0.1", port, null, null, "https", null) })
				.build().call();

		assertEquals("[]", fixture.handled.toString());
		assertEquals("QUEUED", fixture.server.jobs().get(0).state());
		final List<String> requests = fixture.server.requests();
		assertTrue(requests.toString(), requests.get(0).startsWith("GET " + api + "/api/status?"));
		final String s3 = fixture.server.baseUrl() + "/s3/";
		// the tools download takes the https proxy (S3 client configuration), the upload the proxy of its url's scheme
		assertTrue(requests.toString(), requests.contains("GET " + s3 + "tools/drarinex-tools-"
				+ new OperatingSystemDependenciesImpl().getPlatform() + ".zip?X-Amz-Expires=600"));
		assertTrue(requests.toString(), requests.contains("PUT " + s3 + "uploads/jobs/J1/idir.zip"));
	}
}
