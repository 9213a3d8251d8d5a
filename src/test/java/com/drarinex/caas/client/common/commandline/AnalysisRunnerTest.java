package com.drarinex.caas.client.common.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.common.impl.ZipCompressor;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import stubs.StandInServer;

public class AnalysisRunnerTest {

	@Rule
	public final RunnerFixture fixture = new RunnerFixture();

	@Test
	public void runsAllTasksAndQueuesTheUploadedJob() throws Exception {
		fixture.builder().build().call();

		assertEquals("[]", fixture.handled.toString());
		final List<StandInServer.Job> jobs = fixture.server.jobs();
		assertEquals(1, jobs.size());
		final StandInServer.Job job = jobs.get(0);
		assertEquals("QUEUED", job.state());
		assertEquals(Boolean.TRUE, job.md5Matched());
		System.out.println(job.sent());
	}
}
