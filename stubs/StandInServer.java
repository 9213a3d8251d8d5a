/*
 * Stand-in for the cloud API server (stand-ins.md section 1), its S3 endpoint (section 3) and the tools
 * download (section 4.1). JDK classes only, Java 8 syntax, package stubs: it runs by hand as
 *   java stubs/StandInServer.java --port N --token T [options]
 * and is compiled as a test source. Binds 127.0.0.1; port 0 = ephemeral.
 * Options: --message TYPE:text (repeatable; TYPE = INFO|WARNING|ERROR), --compatibility OK|UPGRADE_ADVISED|
 * UPGRADE_REQUIRED|UNKNOWN (default OK), --continue true|false (adds a processingInstruction),
 * --tools-version V (no blanks, default 7.7.0-standin1), --tools DIR (default stubs/tools, else tools, from the cwd),
 * --user NAME (Hello.userName), --streams-fail (every /streams call answers 500).
 * API under /api (auth: "Authorization: bearer T" except /status and /tools/downloaddescriptor; no --token =
 * any caller accepted); S3 under /s3. A PUT /jobs/{id} that queues the job answers 409 unless the upload to
 * uploads/jobs/{id}/idir.zip arrived and its MD5 equals the job's intermediateDirectoryMD5.
 * JSON bodies are root-wrapped with the simple class name of com.drarinex.caas.client.common.domain.
 * Absolute-form request targets (GET http://host:port/api/status) are served like their path, so an instance can
 * also stand in as the HTTP proxy (requests() shows them).
 * HTTP/1.1 is spoken by hand (keep-alive, Expect: 100-continue, chunked request bodies): com.sun.net.httpserver
 * sends "Etag"/"Content-length", and AWS SDK 1.7.5 reads the headers "ETag"/"Content-Length" case-sensitively.
 */
package stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final String DEFAULT_TOOLS_VERSION = "7.7.0-standin1";
    private static final Pattern UPLOAD_KEY = Pattern.compile("uploads/jobs/([^/]+)/idir\\.zip");

    /** What the server holds about one job; read it after the client is done. */
    public static final class Job {
        private final String id;
        private final String streamId;
        private final String streamName;
        private final String expectedMd5;
        private Map<String, Object> sent;
        private byte[] upload;
        private Boolean md5Matched;

        Job(String id, String streamId, String streamName, Map<String, Object> sent) {
            this.id = id;
            this.streamId = streamId;
            this.streamName = streamName;
            this.sent = sent;
            this.expectedMd5 = (String) sent.get("intermediateDirectoryMD5");
        }
        public String id() { return id; }
        public String streamName() { return streamName; }
        /** status.state of the last body sent (POST or PUT), e.g. QUEUED, FAILED; null if none. */
        public String state() { return stateOf(sent); }
        /** jobProperties as key -> value, in the order sent. */
        public Map<String, String> properties() {
            Map<String, String> m = new LinkedHashMap<String, String>();
            Object l = sent.get("jobProperties");
            if (l instanceof List) {
                for (Object p : (List<?>) l) {
                    if (p instanceof Map) {
                        m.put((String) ((Map<?, ?>) p).get("key"), (String) ((Map<?, ?>) p).get("value"));
                    }
                }
            }
            return m;
        }
        /** The last Job body as sent (root unwrapped): POST, then merged with each PUT. */
        public Map<String, Object> sent() { return Collections.unmodifiableMap(sent); }
        public String expectedMd5() { return expectedMd5; }
        public long uploadSize() { return upload == null ? -1 : upload.length; }
        /** Base64 MD5 of the uploaded zip, as the client computes intermediateDirectoryMD5; null if none. */
        public String uploadMd5() { return upload == null ? null : Base64.getEncoder().encodeToString(md5(upload)); }
        public Boolean md5Matched() { return md5Matched; }
        public byte[] upload() { return upload; }
    }

    /** One POST /logging/{client}. */
    public static final class Logged {
        public final String client;
        public final Map<String, Object> metadata;
        Logged(String client, Map<String, Object> metadata) { this.client = client; this.metadata = metadata; }
    }

    private final ServerSocket socket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String token;
    private final List<Object> instructions = new ArrayList<Object>();
    private String toolsVersion = DEFAULT_TOOLS_VERSION;
    private String user = "standin";
    private boolean streamsFail;
    private final byte[] toolsZip;
    private final Map<String, Map<String, Object>> streams = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final Map<String, TreeMap<Integer, byte[]>> multipart = new HashMap<String, TreeMap<Integer, byte[]>>();
    private final List<Logged> logged = new ArrayList<Logged>();
    private final Map<String, Integer> counts = new TreeMap<String, Integer>();
    private final List<String> requests = new ArrayList<String>();
    private int nextStream = 1, nextJob = 1, nextUpload = 1;

    private StandInServer(int port, String token, String... options) throws IOException {
        this.token = token;
        File tools = new File("stubs/tools").isDirectory() ? new File("stubs/tools") : new File("tools");
        String compatibility = "OK";
        Boolean cont = null;
        for (int i = 0; i < options.length; i++) {
            String o = options[i];
            if (o.equals("--streams-fail")) {
                streamsFail = true;
                continue;
            }
            if (i + 1 >= options.length) {
                throw new IllegalArgumentException("missing value for " + o);
            }
            String v = options[++i];
            if (o.equals("--message")) {
                int c = v.indexOf(':');
                instructions.add(map("type", "messageInstruction", "messageType", v.substring(0, c), "message", v.substring(c + 1)));
            } else if (o.equals("--compatibility")) {
                compatibility = v;
            } else if (o.equals("--continue")) {
                cont = Boolean.valueOf(v);
            } else if (o.equals("--tools-version")) {
                toolsVersion = v;
            } else if (o.equals("--tools")) {
                tools = new File(v);
            } else if (o.equals("--user")) {
                user = v;
            } else {
                throw new IllegalArgumentException("unknown option " + o);
            }
        }
        instructions.add(map("type", "compatibilityInstruction", "compatibility", compatibility));
        if (cont != null) {
            instructions.add(map("type", "processingInstruction", "continueProcessing", cont));
        }
        toolsZip = zipTools(tools, toolsVersion);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        executor.execute(new Runnable() {
                            public void run() { serve(connection); }
                        });
                    } catch (Exception e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    /** Starts a server; options as on the command line (see the file header). */
    public static StandInServer start(int port, String token, String... options) throws IOException {
        return new StandInServer(port, token, options);
    }

    public int port() { return socket.getLocalPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String apiUrl() { return baseUrl() + "/api"; }
    public String toolsVersion() { return toolsVersion; }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // ignored
        }
        executor.shutdownNow();
    }

    public synchronized List<Job> jobs() { return new ArrayList<Job>(jobs.values()); }
    public synchronized Job job(String id) { return jobs.get(id); }
    /** Streams as id -> name. */
    public synchronized Map<String, String> streams() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Map<String, Object> s : streams.values()) {
            m.put((String) s.get("id"), (String) s.get("name"));
        }
        return m;
    }
    public synchronized List<Logged> logged() { return new ArrayList<Logged>(logged); }
    /** Requests per path as received (e.g. /api/status, /s3/uploads/jobs/J2/idir.zip). */
    public synchronized int requestCount(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }
    /** Every request as "METHOD /path[?query]", in order; an absolute-form target (the server used as an HTTP
     *  proxy) keeps its "scheme://host:port" before the path. */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }
    /** A stored S3 object ("bucket/key"), or null. */
    public synchronized byte[] object(String bucketAndKey) { return objects.get(bucketAndKey); }

    // ---------------------------------------------------------------- dispatch

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    /** One connection: requests until the client closes it or asks to. */
    private void serve(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            for (String line = line(in); line != null && !line.isEmpty(); line = line(in)) {
                String[] request = line.split(" ");
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int c = h.indexOf(':');
                    headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                    for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                        copy(in, body, n);
                    }
                    while (!line(in).isEmpty()) {
                        // trailers
                    }
                } else if (headers.containsKey("Content-Length")) {
                    copy(in, body, Long.parseLong(headers.get("Content-Length")));
                }
                Reply r = handle(request[0], URI.create(request[1]), headers, body.toByteArray());
                StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + " " + reason(r.code) + "\r\n");
                if (r.type != null) {
                    r.header("Content-Type", r.type);
                }
                if (r.code != 204) {
                    r.header("Content-Length", String.valueOf(r.body == null ? 0 : r.body.length));
                }
                for (Map.Entry<String, String> h : r.headers.entrySet()) {
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                if (r.body != null && r.code != 204) {
                    out.write(r.body);
                }
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return b.length() == 0 ? null : b.toString();
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[65536];
        for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r) {
            out.write(buf, 0, r);
        }
        if (n > 0) {
            throw new EOFException("request body cut short");
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return code < 500 ? "Client Error" : "Server Error";
        }
    }

    private Reply handle(String method, URI uri, Map<String, String> headers, byte[] body) {
        try {
            if ("aws-chunked".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                body = decodeAwsChunked(body);
            }
            return dispatch(method, uri, headers, body);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.toString());
        }
    }

    private synchronized Reply dispatch(String method, URI uri, Map<String, String> headers, byte[] body) {
        String path = uri.getPath();
        String rawQuery = uri.getRawQuery();
        requests.add(method + " " + (uri.isAbsolute() ? uri.getScheme() + "://" + uri.getRawAuthority() : "") + path
                + (rawQuery == null ? "" : "?" + rawQuery));
        counts.put(path, requestCount(path) + 1);
        Map<String, String> q = new HashMap<String, String>();
        for (String p : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int e = p.indexOf('=');
            q.put(decode(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : decode(p.substring(e + 1)));
        }
        if (path.startsWith("/s3/")) {
            return s3(method, path.substring(4), q, body);
        }
        if (!path.startsWith("/api/")) {
            return error(404, "no such path " + path);
        }
        String[] s = path.substring(5).split("/");
        String p = path.substring(4);
        boolean get = method.equals("GET");
        if (p.equals("/status") && get) {
            return json(200, wrap("Status", map("instructions", instructions)));
        }
        if (p.equals("/tools/downloaddescriptor") && get) {
            String version = q.get("version");
            if (version != null && !version.equals(toolsVersion) && !version.equals("latest")) {
                return error(404, "no tools of version " + version);
            }
            String key = "tools/drarinex-tools-" + (q.containsKey("platform") ? q.get("platform") : "unknown") + ".zip";
            objects.put(key, toolsZip);
            return json(200, wrap("DownloadDescriptor", map("url", baseUrl() + "/s3/" + key + "?X-Amz-Expires=600",
                    "version", toolsVersion)));
        }
        String auth = headers.get("Authorization");
        if (token != null && (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7) || !auth.substring(7).trim().equals(token))) {
            return error(401, "invalid or missing access token").header("WWW-Authenticate", "Bearer");
        }
        if (p.equals("/hello") && get) {
            return json(200, wrap("Hello", map("userName", user, "userFullName", user + " (stand-in)")));
        }
        if (s[0].equals("streams") && streamsFail) {
            return error(500, "stand-in: /streams fails on purpose");
        }
        if (p.equals("/streams") && get) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> st : streams.values()) {
                if (!q.containsKey("name") || q.get("name").equals(st.get("name"))) {
                    list.add(st);
                }
            }
            return json(200, wrap("StreamList", list));
        }
        if (p.equals("/streams") && method.equals("POST")) {
            Map<String, Object> sent = unwrap(body, "Stream");
            if (!(sent.get("name") instanceof String) || ((String) sent.get("name")).isEmpty()) {
                return error(400, "a stream needs a name");
            }
            Map<String, Object> st = map("id", "S" + nextStream++, "name", sent.get("name"));
            streams.put((String) st.get("id"), st);
            return json(200, wrap("Stream", st));
        }
        if (p.equals("/jobs") && get) {
            List<String> states = q.containsKey("status.state") ? Arrays.asList(q.get("status.state").toLowerCase(Locale.ROOT).split(",")) : null;
            List<Object> list = new ArrayList<Object>();
            for (Job j : jobs.values()) {
                if (states == null || (j.state() != null && states.contains(j.state().toLowerCase(Locale.ROOT)))) {
                    list.add(jobJson(j));
                }
            }
            return json(200, wrap("JobList", list));
        }
        if (p.equals("/jobs") && method.equals("POST")) {
            Map<String, Object> sent = unwrap(body, "Job");
            Object st = sent.get("stream");
            String streamId = st instanceof Map ? (String) ((Map<?, ?>) st).get("id") : (String) st;
            if (streamId != null && !streams.containsKey(streamId)) {
                return error(400, "unknown stream " + streamId);
            }
            Job j = new Job("J" + nextJob++, streamId, streamId == null ? null : (String) streams.get(streamId).get("name"), sent);
            jobs.put(j.id, j);
            return json(200, wrap("Job", jobJson(j)));
        }
        if (s.length >= 2 && s[0].equals("jobs")) {
            Job j = jobs.get(s[1]);
            if (j == null) {
                return error(404, "no job " + s[1]);
            }
            if (s.length == 2 && get) {
                return json(200, wrap("Job", jobJson(j)));
            }
            if (s.length == 2 && method.equals("DELETE")) {
                jobs.remove(j.id);
                return new Reply(204, null, null);
            }
            if (s.length == 2 && method.equals("PUT")) {
                Map<String, Object> sent = new LinkedHashMap<String, Object>(j.sent);
                sent.putAll(unwrap(body, "Job"));
                if ("QUEUED".equals(stateOf(sent)) && !Boolean.TRUE.equals(j.md5Matched)) {
                    return error(409, j.upload == null ? "job " + j.id + " has no upload" : "upload MD5 " + j.uploadMd5()
                            + " does not match intermediateDirectoryMD5 " + j.expectedMd5);
                }
                j.sent = sent;
                return json(200, wrap("Job", jobJson(j)));
            }
            if (s.length == 4 && get && s[2].equals("results") && s[3].equals("results.json")) {
                String key = "results/" + j.id + "/results.json";
                objects.put(key, toJson(map("jobId", j.id, "state", j.state())).getBytes(StandardCharsets.UTF_8));
                return json(200, wrap("DownloadDescriptor", map("url", baseUrl() + "/s3/" + key + "?X-Amz-Expires=600")));
            }
        }
        if (s.length == 2 && s[0].equals("logging") && method.equals("POST")) {
            logged.add(new Logged(s[1], unwrap(body, "ClientLoggerMetadata")));
            return new Reply(204, null, null);
        }
        return error(404, "no such resource " + method + " " + path);
    }

    private static String stateOf(Map<String, Object> job) {
        Object s = job.get("status");
        return s instanceof Map ? (String) ((Map<?, ?>) s).get("state") : null;
    }

    private Map<String, Object> jobJson(Job j) {
        Map<String, Object> m = map("id", j.id);
        m.putAll(j.sent);
        m.put("id", j.id);
        m.put("stream", j.streamId == null ? null : streams.get(j.streamId));
        m.put("intermediateDirectoryMD5", j.expectedMd5);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.put("intermediateDirectoryUploadDescriptor", map("key", "jobs/" + j.id + "/idir.zip", "url", baseUrl() + "/s3",
                "headers", new LinkedHashMap<String, Object>(), "bucket", "uploads", "awsAccessKey", "STANDINACCESSKEY",
                "awsSecretKey", "standin-secret", "sessionToken", "standin-session-" + j.id,
                "expiration", iso.format(new Date(System.currentTimeMillis() + 3600000L))));
        return m;
    }

    // ---------------------------------------------------------------- S3 (path-style: /s3/<bucket>/<key>)

    private Reply s3(String method, String object, Map<String, String> q, byte[] body) {
        String uploadId = q.get("uploadId");
        if (method.equals("GET")) {
            byte[] b = objects.get(object);
            // Any stored object is served. Unlike S3, this stub checks neither the presigned
            // signature nor X-Amz-Expires. It also always answers application/octet-stream rather
            // than the Content-Type given at upload.
            return b == null ? s3Error(404, "NoSuchKey", object) : new Reply(200, "application/octet-stream", b).header("ETag", etag(b));
        }
        if (method.equals("PUT") && uploadId != null) {
            TreeMap<Integer, byte[]> parts = multipart.get(uploadId);
            if (parts == null) {
                return s3Error(404, "NoSuchUpload", uploadId);
            }
            parts.put(Integer.valueOf(q.get("partNumber")), body);
            return new Reply(200, null, null).header("ETag", etag(body));
        }
        if (method.equals("PUT")) {
            // Unlike S3, no bucket has to exist; the first path segment is just part of the
            // storage key.
            store(object, body);
            return new Reply(200, null, null).header("ETag", etag(body));
        }
        String[] bk = object.split("/", 2);
        String names = "<Bucket>" + bk[0] + "</Bucket><Key>" + (bk.length > 1 ? bk[1] : "") + "</Key>";
        if (method.equals("POST") && q.containsKey("uploads")) {
            // Unlike S3, the upload ID is not bound to this bucket and key, so parts and
            // completion for it are accepted under any object path.
            String id = "U" + nextUpload++;
            multipart.put(id, new TreeMap<Integer, byte[]>());
            return xml(200, "InitiateMultipartUploadResult", names + "<UploadId>" + id + "</UploadId>");
        }
        if (method.equals("POST") && uploadId != null) {
            TreeMap<Integer, byte[]> parts = multipart.remove(uploadId);
            if (parts == null) {
                return s3Error(404, "NoSuchUpload", uploadId);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Unlike S3, the ETag listed for each part is not compared with the stored part, the
            // part numbers need not ascend, and parts below S3's 5 MiB minimum are accepted.
            Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                byte[] part = parts.get(Integer.valueOf(m.group(1)));
                if (part == null) {
                    return s3Error(400, "InvalidPart", m.group(1));
                }
                all.write(part, 0, part.length);
            }
            store(object, all.toByteArray());
            // This ETag is the MD5 of the whole joined object plus the count of all uploaded
            // parts. S3 instead hashes the concatenated binary MD5s of the listed parts, so the
            // value differs from S3's for the same data.
            return xml(200, "CompleteMultipartUploadResult", "<Location>" + baseUrl() + "/s3/" + object + "</Location>" + names
                    + "<ETag>\"" + hex(md5(all.toByteArray())) + "-" + parts.size() + "\"</ETag>");
        }
        if (method.equals("DELETE")) {
            // Unlike S3, aborting an unknown upload ID answers 204 instead of 404 NoSuchUpload.
            if (uploadId != null) {
                multipart.remove(uploadId);
            } else {
                objects.remove(object);
            }
            return new Reply(204, null, null);
        }
        return s3Error(405, "MethodNotAllowed", method);
    }

    private void store(String object, byte[] b) {
        objects.put(object, b);
        Matcher m = UPLOAD_KEY.matcher(object);
        Job j = m.matches() ? jobs.get(m.group(1)) : null;
        if (j != null) {
            j.upload = b;
            j.md5Matched = j.uploadMd5().equals(j.expectedMd5);
        }
    }

    private static Reply s3Error(int code, String s3Code, String message) {
        return xml(code, "Error", "<Code>" + s3Code + "</Code><Message>" + message + "</Message>");
    }

    private static Reply xml(int code, String root, String inner) {
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + inner + "</" + root + ">";
        return new Reply(code, "application/xml", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(byte[] b) { return "\"" + hex(md5(b)) + "\""; }

    /** Frames "<hex>;chunk-signature=<sig>\r\n<data>\r\n" until size 0 (SigV4 streaming uploads). */
    private static byte[] decodeAwsChunked(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int e = i;
            while (e + 1 < b.length && !(b[e] == '\r' && b[e + 1] == '\n')) {
                e++;
            }
            // Chunk signatures are dropped unchecked here, whereas S3 verifies each chunk's
            // signature.
            int n = Integer.parseInt(new String(b, i, e - i, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (n == 0) {
                break;
            }
            out.write(b, e + 2, n);
            i = e + 2 + n + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- tools bundle

    /** The tools folder zipped with its bin/ at the root, plus lib/VERSION holding the version. */
    private static byte[] zipTools(File dir, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        if (!dir.isDirectory()) {
            System.err.println("StandInServer: tools folder " + dir.getAbsolutePath() + " not found; the bundle is empty");
        }
        addTree(zip, dir, "");
        zip.putNextEntry(new ZipEntry("lib/VERSION"));
        zip.write((version + "\n").getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addTree(zip, f, prefix + f.getName() + "/");
            } else if (!(prefix + f.getName()).equals("lib/VERSION") && !f.getName().endsWith(".pyc")) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    zip.write(readAll(in));
                } finally {
                    in.close();
                }
            }
        }
    }

    // ---------------------------------------------------------------- JSON

    private Reply json(int code, Object value) {
        return new Reply(code, "application/json", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        return new Reply(code, "application/json", toJson(map("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> wrap(String root, Object value) { return map(root, value); }

    /** The body's object under the root key; lenient: a single other key, or no wrapper at all, is accepted. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> unwrap(byte[] body, String root) {
        Object v = new JsonParser(new String(body, StandardCharsets.UTF_8)).value();
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        Map<String, Object> m = (Map<String, Object>) v;
        Object inner = m.containsKey(root) ? m.get(root) : m.size() == 1 ? m.values().iterator().next() : m;
        return inner instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) inner) : new LinkedHashMap<String, Object>();
    }

    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(v, b);
        return b.toString();
    }

    private static void writeJson(Object v, StringBuilder b) {
        if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
            b.append(v);
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Map) {
            String sep = "";
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                writeJson(String.valueOf(e.getKey()), b);
                b.append(':');
                writeJson(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            String sep = "";
            b.append('[');
            for (Object o : (List<?>) v) {
                b.append(sep);
                writeJson(o, b);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }

    /** A small JSON parser: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double. */
    static final class JsonParser {
        private final String s;
        private int i;

        JsonParser(String s) { this.s = s; }

        Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return check(m, '}');
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return check(l, ']');
            }
            if (c == '"') {
                return string();
            }
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private Object check(Object v, char close) {
            if (s.charAt(i - 1) != close) {
                throw new IllegalArgumentException("expected " + close + " at " + (i - 1));
            }
            return v;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        default: break;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }

    // ---------------------------------------------------------------- helpers and main

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        String token = null;
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--token") && i + 1 < args.length) {
                token = args[++i];
            } else {
                options.add(args[i]);
            }
        }
        StandInServer server = start(port, token, options.toArray(new String[0]));
        System.out.println("Stand-in API:  " + server.apiUrl() + (token == null ? "  (any token accepted)" : ""));
        System.out.println("Stand-in S3:   " + server.baseUrl() + "/s3");
        System.out.println("Tools version: " + server.toolsVersion());
        System.out.flush();
        Thread.currentThread().join();
    }
}
