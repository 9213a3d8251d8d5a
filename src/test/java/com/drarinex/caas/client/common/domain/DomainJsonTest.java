/*
 * Reads server JSON with the client-side ObjectMapper and checks several things: root-name
 * wrapping, instructions chosen by their "type" field, an unknown instruction type read without
 * failing, empty lists, and how Job and Stream bodies are written back. The second test serves a
 * Stream from a local HttpServer. It checks that a stream given only by its id is fetched through
 * the document's link template, with the id percent-encoded in the path.
 */
package com.drarinex.caas.client.common.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarinex.caas.common.utils.JacksonUtils;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIServerObjectIDResolver;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIStringObjectIDEncoder;
import com.drarinex.caas.common.utils.jsonapi.JsonAPIUtils;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The server documents of stand-ins.md section 1.5, read through the client mapper as
 * AnalysisRunnerBuilder builds it.
 */
public class DomainJsonTest {

    /**
     * Embedded in two Job documents. Only bucket, key and headers are checked, and nothing is
     * fetched from its url.
     */
    private static final String UPLOAD_DESCRIPTOR = "{\"key\":\"jobs/J1/idir.zip\",\"url\":\"http://127.0.0.1:9/s3\",\"headers\":{},"
            + "\"bucket\":\"uploads\",\"awsAccessKey\":\"AK\",\"awsSecretKey\":\"SK\",\"sessionToken\":\"ST\","
            + "\"expiration\":\"2030-01-01T00:00:00.000Z\"}";

    @Test
    public void serverDocumentsAreReadThroughTheClientMapper() throws Exception {
        // The resolver has no client here, so streams must be given inline as objects.
        ObjectMapper mapper = JacksonUtils.configureObjectMapper(JsonAPIUtils.newClientSideObjectMapper(
                new JsonAPIServerObjectIDResolver<String>(new JsonAPIStringObjectIDEncoder())));

        // The outer key must match the class's root name. Each instruction is chosen by "type".
        // The "futureInstruction" type is unknown and becomes an UnknownInstruction with its
        // fields ignored, so all four entries stay, in order.
        List<Instruction> instructions = mapper.readValue("{\"Status\":{\"instructions\":["
                + "{\"type\":\"compatibilityInstruction\",\"compatibility\":\"UPGRADE_ADVISED\"},"
                + "{\"type\":\"messageInstruction\",\"messageType\":\"WARNING\",\"message\":\"hi\"},"
                + "{\"type\":\"futureInstruction\",\"whatever\":{\"a\":[1,2]}},"
                + "{\"type\":\"processingInstruction\",\"continueProcessing\":false}]}}", Status.class).getInstructions();
        assertEquals(4, instructions.size());
        assertEquals(CompatibilityInstruction.Compatibility.UPGRADE_ADVISED,
                ((CompatibilityInstruction) instructions.get(0)).getCompatibility());
        assertEquals(MessageInstruction.MessageType.WARNING, ((MessageInstruction) instructions.get(1)).getMessageType());
        assertEquals("hi", ((MessageInstruction) instructions.get(1)).getMessage());
        assertTrue(instructions.get(2) instanceof UnknownInstruction);
        assertFalse(((ProcessingInstruction) instructions.get(3)).getContinueProcessing());
        // An empty array gives an empty list, not null.
        assertEquals(0, mapper.readValue("{\"Status\":{\"instructions\":[]}}", Status.class).getInstructions().size());

        Hello hello = mapper.readValue("{\"Hello\":{\"userName\":\"alice\",\"userFullName\":\"Alice Example\"}}", Hello.class);
        assertEquals("alice", hello.getUserName());
        assertEquals("Alice Example", hello.getUserFullName());

        DownloadDescriptor downloadDescriptor = mapper.readValue("{\"DownloadDescriptor\":{\"url\":\"http://127.0.0.1:9/s3/t.zip?X-Amz-Expires=600\","
                + "\"version\":\"7.7.0-standin1\"}}", DownloadDescriptor.class);
        assertEquals("http://127.0.0.1:9/s3/t.zip?X-Amz-Expires=600", downloadDescriptor.getUrl());
        assertEquals("7.7.0-standin1", downloadDescriptor.getVersion());

        // The StreamList root holds a bare array and is read as a list with size and get.
        StreamList streams = mapper.readValue("{\"StreamList\":[{\"id\":\"S1\",\"name\":\"my-stream\"}]}", StreamList.class);
        assertEquals(1, streams.size());
        assertEquals("my-stream", streams.get(0).getName());
        assertEquals(0, mapper.readValue("{\"StreamList\":[]}", StreamList.class).size());
        assertEquals("my-stream", mapper.readValue("{\"Stream\":{\"id\":\"S1\",\"name\":\"my-stream\"}}", Stream.class).getName());

        Job job = mapper.readValue("{\"Job\":{\"id\":\"J1\",\"stream\":{\"id\":\"S1\",\"name\":\"my-stream\"},"
                + "\"intermediateDirectoryUploadDescriptor\":" + UPLOAD_DESCRIPTOR + "}}", Job.class);
        assertEquals("J1", job.getId());
        // A Job without a status reads as a null status.
        assertNull(job.getStatus());
        assertEquals("uploads", job.getIntermediateDirectoryUploadDescriptor().getBucket());
        assertEquals("jobs/J1/idir.zip", job.getIntermediateDirectoryUploadDescriptor().getKey());
        assertTrue(job.getIntermediateDirectoryUploadDescriptor().getHeaders().isEmpty());

        // A null stream is accepted, and the FAILED state makes isFailed true.
        Job failedJob = mapper.readValue("{\"Job\":{\"id\":\"J2\",\"stream\":null,\"status\":{\"state\":\"FAILED\"},"
                + "\"intermediateDirectoryUploadDescriptor\":" + UPLOAD_DESCRIPTOR + "}}", Job.class);
        assertTrue(failedJob.getStatus().isFailed());

        JobList jobs = mapper.readValue("{\"JobList\":[{\"id\":\"J1\",\"status\":{\"state\":\"QUEUED\"}},"
                + "{\"id\":\"J2\",\"status\":{\"state\":\"COMPLETED\"}}]}", JobList.class);
        assertEquals(2, jobs.size());
        // QUEUED does not count as failed.
        assertFalse(jobs.get(0).getStatus().isFailed());

        // A body the client sends, read back: the stream goes as its id, the status as its state.
        JobBuildInfo buildInfo = new JobBuildInfo(3, new String[] { "/src" }, "7.7.0",
                new ProjectBuildInfo[] { new ProjectBuildInfo("/p", "UTF-8", "1.8", false, 3, 1) });
        // The first constructor argument reads back as the captured-unit count. The web archive
        // total of 1 matches the last argument of the single ProjectBuildInfo.
        assertEquals(3, buildInfo.getTuCapturedSuccess());
        assertEquals(1, buildInfo.getTotalWebArchiveFiles());
        Job sent = new Job(streams.get(0), new JobProperties("build.tool", "maven"), buildInfo);
        // queue() sets the state that appears in the written status as QUEUED.
        sent.queue();
        // Stripping every whitespace character is only sound because none of the values here
        // contain spaces.
        String sentJson = mapper.writeValueAsString(sent).replaceAll("\\s", ""); // written indented
        assertTrue(sentJson, sentJson.startsWith("{\"Job\":{"));
        assertTrue(sentJson, sentJson.contains("\"state\":\"QUEUED\""));
        // Job properties are written as a list of key/value objects.
        assertTrue(sentJson, sentJson.contains("\"jobProperties\":[{\"key\":\"build.tool\",\"value\":\"maven\"}]"));
        // The stream is written as its id only, S1, not as an object.
        assertTrue(sentJson, sentJson.contains("\"stream\":\"S1\""));
        // A stream that has no id yet writes its id as an explicit null.
        assertEquals("{\"Stream\":{\"id\":null,\"name\":\"new\"}}", mapper.writeValueAsString(new Stream("new")).replaceAll("\\s", ""));

        try {
            // The root name Hello does not match Status, and the mapper throws
            // JsonMappingException rather than reading the body.
            mapper.readValue("{\"Hello\":{\"userName\":\"alice\"}}", Status.class);
            fail("a mismatched root must not be read");
        } catch (JsonMappingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Root name 'Hello' does not match expected ('Status')"));
        }
    }

    @Test
    public void aStreamGivenByItsIdIsFetchedThroughItsLinkWithTheIdEscaped() throws Exception {
        // Records the raw request paths, so the escaping can be compared.
        final List<String> requested = new ArrayList<String>();
        // Binds to loopback on port 0 for a free port, with the default backlog.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/streams/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requested.add(exchange.getRequestURI().getRawPath());
                // Answers any path with a Stream whose id contains a space, so the written id can
                // be checked after the fetch.
                final byte[] body = ("{\"Stream\":{\"id\":\"team one\",\"name\":\"fetched\"}}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            final JsonAPIServerObjectIDResolver<String> resolver = new JsonAPIServerObjectIDResolver<String>(new JsonAPIStringObjectIDEncoder());
            final ObjectMapper mapper = JacksonUtils.configureObjectMapper(JsonAPIUtils.newClientSideObjectMapper(resolver));
            final DefaultClientConfig config = new DefaultClientConfig();
            config.getSingletons().add(new JacksonJsonProvider(mapper));
            // Gives the resolver a Jersey client whose JSON provider uses the same mapper, so the
            // fetched Stream is read through the same root-name handling.
            resolver.setClient(Client.create(config));

            // The links section maps Job.stream to a template with a {Job.stream} placeholder. The
            // stream is given only as the id "team one", so the resolver fills the id into the
            // template and fetches the stream.
            final Job job = mapper.readValue("{\"links\":{\"Job.stream\":{\"href\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/streams/{Job.stream}\",\"type\":\"Stream\"}},\"Job\":{\"id\":\"J1\",\"stream\":\"team one\"}}", Job.class);
            // The regex only removes whitespace around colons, so the space inside the id
            // survives.
            final String written = mapper.writeValueAsString(job).replaceAll("\\s*:\\s*", ":");
            assertTrue(written, written.contains("\"stream\":\"team one\""));
            // Exactly one request was made, with the space encoded as %20.
            assertEquals("[/streams/team%20one]", requested.toString());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
