/*
 * Drives a run with no stored token, feeding the prompt through stdin, and checks three things: a
 * rejected token is asked for again, the accepted one is written to the home's access-token file,
 * and later runs reuse it. A blank answer stores nothing.
 */
package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Job 3: no token in the environment and none stored, so the runner prompts on stdin (no console in a test). */
public class AccessTokenTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	private File tokenFile;

	@Before
	public void noStoredToken() {
		tokenFile = new File(fixture.home, "access-token");
		// The assertion fails the setup if the fixture had not written the token file, so no test
		// can run with a stored token by accident.
		assertTrue(tokenFile.delete());
	}

	private void runWithInput(final String input) throws Exception {
		// System.in is global to the JVM. It is restored in the finally block so that a leftover
		// stream cannot feed a later run or test.
		final InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			fixture.builder().build().call();
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void rejectedTokenIsAskedForAgainAndTheAcceptedOneIsStoredPrivatelyAndReused() throws Exception {
		// The first line is rejected, which gives two hello requests. The second line has spaces
		// around the token, and the stored file holds the bare token, so the answer is trimmed
		// before it is stored.
		runWithInput("wrong-token\n " + RunnerFixture.TOKEN + " \n");

		assertEquals("[]", fixture.handled.toString());
		assertEquals(2, fixture.server.requestCount("/api/hello"));
		assertEquals(RunnerFixture.TOKEN, Files.toString(tokenFile, StandardCharsets.UTF_8));
		assertEquals("rw-------", PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(tokenFile.toPath())));

		// The stdin is empty, so this run can only succeed by reading the stored file, which the
		// second job on the server confirms.
		runWithInput("");
		assertEquals("[]", fixture.handled.toString());
		assertEquals(2, fixture.server.jobs().size());
	}

	@Test
	public void anEmptyAnswerSendsNoTokenAndStoresNothing() throws Exception {
		// A blank answer reaches the server with no token. The 401 comes back as a
		// ServerCommunicationFailedException through the handler.
		runWithInput("\n");

		assertEquals(1, fixture.handled.size());
		assertTrue(fixture.handled.get(0) instanceof ServerCommunicationFailedException);
		assertTrue(fixture.handled.get(0).getMessage().contains("401"));
		assertFalse(tokenFile.exists());
		assertTrue(fixture.server.jobs().isEmpty());
	}
}
