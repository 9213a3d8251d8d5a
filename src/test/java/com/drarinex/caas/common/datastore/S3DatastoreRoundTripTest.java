/*
 * Writes seeded random data through the writer service that the factory builds from an upload
 * descriptor aimed at the server's S3 path. It then reads the same bucket and key back through the
 * URL reader into a second file and compares the two. Each test instance starts its own server on
 * a free port, and stop() closes it afterwards.
 */
package com.drarinex.caas.common.datastore;

import static org.junit.Assert.assertArrayEquals;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.http.AmazonHttpClient;
import com.drarinex.caas.common.datastore.impl.AmazonDatastoreUtils;
import com.drarinex.caas.common.datastore.impl.AmazonHttpClientS3URLDatastoreReaderService;
import com.drarinex.caas.common.datastore.impl.ExecutionContextFactory;
import com.drarinex.caas.common.domain.RoleAssumerS3UploadDescriptor;
import com.drarinex.caas.common.utils.NullProgressFeedback;
import com.google.common.io.Files;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import stubs.StandInServer;

/**
 * The client's S3 rule: a file written through the upload descriptor (large enough for a multipart upload) reads back
 * byte for byte through the presigned-URL reader, with the integrity check of its ETag.
 */
public class S3DatastoreRoundTripTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final StandInServer server = StandInServer.start(0, "token");

	/**
	 * start throws IOException from a field initializer, and Java makes every constructor of such
	 * a class declare that checked exception, hence the throws clause on this empty constructor.
	 */
	public S3DatastoreRoundTripTest() throws Exception {
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void uploadedFileReadsBackUnchanged() throws Exception {
		// 17 MiB plus 13 bytes: the odd 13 leave a short last part under any part size of whole
		// MiB, and the fixed seed gives the same data on every run.
		final byte[] data = new byte[17 * 1024 * 1024 + 13];
		new Random(7).nextBytes(data);
		final File file = folder.newFile("idir.zip");
		Files.write(data, file);

		final RoleAssumerS3UploadDescriptor descriptor = new RoleAssumerS3UploadDescriptor("jobs/T1/idir.zip",
				server.baseUrl() + "/s3", new HashMap<String, String>(), "uploads", "AK", "SK", "ST", new Date());
		new DatastoreWriterServiceFactory(LoggerFactory.getILoggerFactory())
				.createAmazonS3DatastoreWriterService(descriptor, null)
				.writeFile(descriptor.getKey(), file, new NullProgressFeedback());

		final ClientConfiguration configuration = AmazonDatastoreUtils.createAmazonClientConfiguration(null);
		final File read = folder.newFile("read.zip");
		// The base URL, bucket and key match the descriptor's, so the reader fetches the very
		// object the writer stored.
		new AmazonHttpClientS3URLDatastoreReaderService(LoggerFactory.getILoggerFactory(),
				AmazonDatastoreUtils.addStripContentTypeHeaderRequestInterceptor(new AmazonHttpClient(configuration)),
				configuration, new ExecutionContextFactory())
				.getData(new URI(server.baseUrl() + "/s3/uploads/jobs/T1/idir.zip?X-Amz-Expires=600"), read, new NullProgressFeedback());

		assertArrayEquals(data, Files.toByteArray(read));
	}
}
