// Stand-in for the radio's server (JDK only). It answers the app's commands: getStreamAddress/{key}
// gives "0;<name>;<stream url>" for its key and "1;unknown key" for any other; subscribe/..., pingBack/...
// and ping/... answer OK. It also serves the radio itself: /stream, an ICY stream of silent bytes whose
// metadata blocks carry StreamTitle='Artist - Song'; from its title list, for a bounded time, and the
// playlists /radio.pls and /radio.m3u that list it. Every request is printed.
//
// Run: java stubs/server/RadioServer.java [port] [key]      (defaults 8080 and demo)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class RadioServer {
    public static final String NAME = "Radio Demo";
    public static final String[] TITLES = {"Artista Um - Primeira Canção", "Artista Dois - Segunda Canção",
            "Artista Três - Terceira Canção"};
    public static final int META_INT = 8192;
    /** A stream block (META_INT bytes and its metadata) is sent every BLOCK_MS. */
    public static final int BLOCK_MS = 250;
    /** Each title stays for this many blocks. */
    public static final int BLOCKS_PER_TITLE = 20;

    private final HttpServer mServer;
    private final String mKey;
    private volatile boolean mRunning = true;
    /** The path that getStreamAddress hands out: /stream, /radio.pls or /radio.m3u. */
    public volatile String streamPath = "/stream";
    /** How long one /stream connection lasts. */
    public volatile int streamSeconds = 120;
    /** Every request path, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public RadioServer(int port, String key) throws IOException {
        mKey = key;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    public RadioServer start() {
        mServer.start();
        System.out.println("RadioServer: listening on " + getBaseUrl() + " for key " + mKey);
        return this;
    }

    public void stop() {
        mRunning = false;
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The server_url of the radio data: ends with '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(path);
        System.out.println("RadioServer: " + exchange.getRequestMethod() + " " + path);
        try {
            String streamUrl = getBaseUrl() + "stream";
            if (path.startsWith("/getStreamAddress/")) {
                String key = path.substring("/getStreamAddress/".length());
                answer(exchange, 200, key.equals(mKey)
                        ? "0;" + NAME + ";http://127.0.0.1:" + getPort() + streamPath : "1;unknown key");
            } else if (path.startsWith("/subscribe/") || path.startsWith("/pingBack/") || path.startsWith("/ping/")) {
                answer(exchange, 200, "OK");
            } else if (path.equals("/radio.pls")) {
                answer(exchange, 200, "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl + "\nTitle1=" + NAME
                        + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/radio.m3u")) {
                answer(exchange, 200, "#EXTM3U\n#EXTINF:-1," + NAME + "\n" + streamUrl + "\n");
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                answer(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void stream(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", NAME);
        if (metadata)
            exchange.getResponseHeaders().set("icy-metaint", Integer.toString(META_INT));
        exchange.sendResponseHeaders(200, 0);

        OutputStream out = exchange.getResponseBody();
        byte[] silence = new byte[META_INT];
        long end = System.currentTimeMillis() + streamSeconds * 1000L;
        try {
            for (int block = 0; mRunning && System.currentTimeMillis() < end; block++) {
                out.write(silence);
                if (metadata)
                    out.write(metadataBlock(TITLES[(block / BLOCKS_PER_TITLE) % TITLES.length]));
                out.flush();
                Thread.sleep(BLOCK_MS);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("RadioServer: stream closed by the listener");
        }
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then the text padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String key = args.length > 1 ? args[1] : "demo";
        new RadioServer(port, key).start();
    }
}
