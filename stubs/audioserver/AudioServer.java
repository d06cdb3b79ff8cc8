package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * STUB: stands in for the audio server that the app's ringtone files come from, which can't be
 * had here. A small HTTP server on this machine's loopback address serving a few short tones,
 * generated once as WAV files when it starts:
 * GET /tones/NAME.wav is a tone (audio/wav), GET / an HTML index of them (text/html), anything
 * else 404. The app finds it through the audio_server_url preference (see baseUrl()).
 */
public final class AudioServer {
    /** Each tone: its name and its pitch in Hz. The names match res/values/arrays.xml. */
    private static final Object[][] TONES = {
        {"sakura_chime", 1320}, {"neko_bell", 988}, {"mecha_alarm", 330},
        {"ninja_beep", 1760}, {"kawaii_ping", 2093}, {"shinkansen_chime", 659},
    };
    private static final int SAMPLE_RATE = 8000;

    private final Map<String, byte[]> files = new TreeMap<>();
    private final HttpServer server;

    /** Port 0 takes a free one. */
    public AudioServer(int port) throws IOException {
        for (Object[] tone : TONES) files.put("/tones/" + tone[0] + ".wav", wav((Integer) tone[1], 400));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the ringtone files are relative to. */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type;
        byte[] body = files.get(path);

        if (body != null) {
            type = "audio/wav";
        } else if (path.equals("/")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Tones</h1>");
            for (String file : files.keySet()) html.append("<p><a href=\"").append(file).append("\">").append(file).append("</a></p>");
            body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            code = 404;
            body = ("No such file: " + path).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A sine tone, 8 kHz 16-bit mono PCM, fading out. */
    static byte[] wav(int frequency, int millis) {
        int samples = SAMPLE_RATE * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples * 2, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);                  // fmt chunk size
        writeInt(out, 1, 2);                   // PCM
        writeInt(out, 1, 2);                   // mono
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE * 2, 4);     // bytes per second
        writeInt(out, 2, 2);                   // bytes per sample
        writeInt(out, 16, 2);                  // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            double fade = 1.0 - (double) i / samples;
            writeInt(out, (int) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * fade * 12000), 2);
        }
        return out.toByteArray();
    }

    /** Little-endian. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
