/*
 * Acts as a JUnit extension: before each test it starts an HTTP server on a free loopback port,
 * points the pai-server system property at it and removes any saved ticket, and after each test it
 * stops the server and clears both again. Tests queue replies per path with json, reply or zip;
 * every request is recorded and then answered from its path's queue, with the last queued reply
 * reused once the others are used up and a 404 for paths with no queue. to, last and Request.field
 * let tests read what the CLI sent.
 */
package cn.telvobex.pai;

import cn.telvobex.pai.util.TicketUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.http.HttpUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * 测试用的 pai 服务端：记下收到的请求，按路径依次给出预设的回答；pai-server 在每个测试中指向它
 */
public class FakePaiServer implements BeforeEachCallback, AfterEachCallback {

    private HttpServer server;
    /**
     * Keyed by exact request path; each deque holds the replies still to be served for that path.
     */
    private final Map<String, Deque<Reply>> replies = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        // Port 0 lets the system choose a free port, which getAddress then reports for the
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One root context catches every path; handle does the routing by exact path.
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("pai-server", "http://127.0.0.1:" + server.getAddress().getPort());
        // The ticket file's directory is created before the ticket is removed, so each test starts
        // without a stored login.
        Files.createDirectories(TicketUtil.ticketFile().toPath().getParent());
        TicketUtil.removeTicket();
    }

    @Override
    public void afterEach(ExtensionContext context) {
        server.stop(0);
        System.clearProperty("pai-server");
        TicketUtil.removeTicket();
    }

    /**
     * 该路径的请求按顺序得到这些 JSON 回答，最后一个一直沿用
     */
    public FakePaiServer json(String path, String... bodies) {
        // Each body becomes its own 200 reply, so json(path, a, b) answers a, then b for that call
        // and all later ones.
        for (String body : bodies) {
            reply(path, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    /**
     * headers 为成对的响应头名称与值
     */
    public FakePaiServer reply(String path, int status, String contentType, byte[] body, String... headers) {
        // Replies are appended, so several calls for one path build a queue instead of replacing
        // it; AccountJobsTest relies on this to serve a bare 500 after a JSON reply.
        replies.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Reply(status, contentType, body, headers));
        return this;
    }

    public FakePaiServer zip(String path, Map<String, String> files, String... headers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The archive is built in memory, one UTF-8 text entry per map entry, and the stream is
        // closed before toByteArray so the zip is complete when queued.
        return reply(path, 200, "application/octet-stream", bytes.toByteArray(), headers);
    }

    public List<Request> to(String path) {
        // Compares the decoded path without its query string, and keeps arrival order.
        return received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    public Request last(String path) {
        List<Request> list = to(path);
        // null when the path was never requested, which GitRemoteTest uses to show a call never
        // happened.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The request is recorded before its reply is looked up, so even 404 calls show up in to
        // and last; the body is read fully into a UTF-8 string.
        received.add(new Request(path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Deque<Reply> queue = replies.get(path);
        // While more than one reply is queued the head is removed; the last is only peeked, so it
        // keeps answering every later request.
        Reply reply = queue == null ? new Reply(404, "text/plain", new byte[0])
                : queue.size() > 1 ? queue.poll() : queue.peek();
        // Walks headers in name/value pairs; the i + 1 bound skips a trailing name with no value.
        for (int i = 0; i + 1 < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        // A HEAD request gets the real body length in Content-Length but no body; -1 tells
        // HttpServer that no body follows.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        // An empty body is sent with -1, because a length of 0 would make HttpServer use chunked
        // encoding.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String[] headers;

        Reply(int status, String contentType, byte[] body, String... headers) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * 收到的请求；field 读取查询串、表单或 multipart 中的字段
     */
    public static final class Request {
        public final String path;
        public final String query;
        public final Headers headers;
        public final String body;

        Request(String path, String query, Headers headers, String body) {
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String field(String name) {
            // String.valueOf turns a missing header into the text "null", so startsWith cannot
            // throw.
            if (String.valueOf(header("Content-Type")).startsWith("multipart/")) {
                // Finds the part whose header line ends with name="<name>", skips any further
                // header lines up to the blank line, and captures the value up to the next CR.
                return ReUtil.get("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n", body, 1);
            }
            // The query string wins; the url-encoded body is read only when the query has no value
            // for that name.
            String value = HttpUtil.decodeParamMap(query, StandardCharsets.UTF_8).get(name);
            return value != null ? value : HttpUtil.decodeParamMap(body, StandardCharsets.UTF_8).get(name);
        }
    }
}
