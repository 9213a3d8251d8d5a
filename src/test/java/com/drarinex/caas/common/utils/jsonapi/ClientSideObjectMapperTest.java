/*
 * Reads one descriptor body through the configured client-side mapper twice. Wrapped under its own
 * class name beside a links object, every field must come through, including the header map and
 * the ISO-8601 expiration. Wrapped under another name, Jackson must throw a root-name mismatch.
 */
package com.drarinex.caas.common.utils.jsonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarinex.caas.common.domain.RoleAssumerS3UploadDescriptor;
import com.drarinex.caas.common.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.Test;

/**
 * The client-side JSON API mapper, built as AnalysisRunnerBuilder builds it.
 */
public class ClientSideObjectMapperTest {

	/**
	 * Holds only the inner object, so each read can wrap the same fields under a different root
	 * key.
	 */
	private static final String DESCRIPTOR = "{\"key\":\"jobs/J1/idir.zip\",\"url\":\"http://127.0.0.1:9/s3\",\"headers\":{\"x-amz-acl\":\"private\"},"
			+ "\"bucket\":\"uploads\",\"awsAccessKey\":\"AK\",\"awsSecretKey\":\"SK\",\"sessionToken\":\"ST\","
			+ "\"expiration\":\"2030-01-01T00:00:00.000Z\"}";

	@Test
	public void readsARootWrappedDocumentWithLinksAndRefusesAnotherRootName() throws Exception {
		ObjectMapper mapper = JacksonUtils.configureObjectMapper(JsonAPIUtils.newClientSideObjectMapper(
				new JsonAPIServerObjectIDResolver<String>(new JsonAPIStringObjectIDEncoder())));

		// links comes before the root key, so the root must be found by its name rather than taken
		// as the first key.
		RoleAssumerS3UploadDescriptor descriptor = mapper.readValue("{\"links\":{\"RoleAssumerS3UploadDescriptor.key\":"
				+ "{\"href\":\"http://127.0.0.1:9/keys/{RoleAssumerS3UploadDescriptor.key}\",\"type\":\"key\"}},"
				+ "\"RoleAssumerS3UploadDescriptor\":" + DESCRIPTOR + "}", RoleAssumerS3UploadDescriptor.class);
		assertEquals("jobs/J1/idir.zip", descriptor.getKey());
		assertEquals("http://127.0.0.1:9/s3", descriptor.getUrl());
		assertEquals(Collections.singletonMap("x-amz-acl", "private"), descriptor.getHeaders());
		assertEquals("uploads", descriptor.getBucket());
		assertEquals("AK", descriptor.getAwsAccessKey());
		assertEquals("SK", descriptor.getAwsSecretKey());
		assertEquals("ST", descriptor.getSessionToken());
		// The expiration string ends in Z, so this is its UTC instant in epoch milliseconds;
		// reading it in the local zone would fail on any machine outside UTC.
		assertEquals(1893456000000L, descriptor.getExpiration().getTime());

		try {
			mapper.readValue("{\"Job\":" + DESCRIPTOR + "}", RoleAssumerS3UploadDescriptor.class);
			fail("a document rooted at another class's name was read");
		} catch (JsonMappingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Root name 'Job' does not match expected ('RoleAssumerS3UploadDescriptor')"));
		}
	}
}
