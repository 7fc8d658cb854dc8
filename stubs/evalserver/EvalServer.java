// Stand-in for the oral-evaluation server that the Altemex SDK uploads to (POST /eval/opus): measures the Opus voice
// it gets and answers a JSON result built from it. Run: java -cp CONCENTUS_JAR stubs/evalserver/EvalServer.java PORT
package evalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EvalServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("evaluation server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** serves on loopback; port 0 takes a free one (getAddress().getPort()) */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/eval/opus", EvalServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String sid = ex.getRequestHeaders().getFirst("session-id");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (!"POST".equals(ex.getRequestMethod()) || empty(sid) || empty(ex.getRequestHeaders().getFirst("device-id"))
				|| empty(ex.getRequestHeaders().getFirst("appkey")) || b < 0) {
			answer(ex, 400, "bad request: POST with session-id, device-id, appkey and a multipart body", null);
			return;
		}
		Map<String, byte[]> parts = parts(body, type.substring(b + 9).trim());
		if (parts.get("text") == null || parts.get("mode") == null || parts.get("voice") == null) {
			answer(ex, 400, "bad request: text, mode and voice parts", null);
			return;
		}
		long samples = 0;
		double squares = 0;
		byte[] voice = parts.get("voice");
		short[] pcm = new short[960];
		try {
			OpusDecoder dec = new OpusDecoder(16000, 1);
			// each frame: its length as 2 bytes little-endian, then the frame
			for (int i = 0; i + 2 <= voice.length;) {
				int len = (voice[i] & 0xFF) | (voice[i + 1] & 0xFF) << 8;
				if (i + 2 + len > voice.length)
					throw new IOException("cut frame");
				int n = dec.decode(voice, i + 2, len, pcm, 0, pcm.length, false);
				for (int k = 0; k < n; k++)
					squares += (double) pcm[k] * pcm[k];
				samples += n;
				i += 2 + len;
			}
		} catch (Exception e) {
			answer(ex, 400, "bad voice: " + e.getMessage(), null);
			return;
		}
		if (samples == 0) {
			answer(ex, 400, "no audio", null);
			return;
		}
		double rms = Math.sqrt(squares / samples);
		long volume = Math.max(0, Math.min(100, Math.round((20 * Math.log10(Math.max(rms, 1) / 32768.0) + 60) * 100 / 60)));
		answer(ex, 200, "{\"text\":" + quote(new String(parts.get("text"), StandardCharsets.UTF_8))
				+ ",\"mode\":" + quote(new String(parts.get("mode"), StandardCharsets.UTF_8))
				+ ",\"duration\":" + samples / 16 + ",\"volume\":" + volume + "}", sid);
	}

	/** the parts of a multipart/form-data body by name */
	static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// the body may start without the CRLF before its first delimiter
		int at = startsWith(body, 0, "--" + boundary) ? -2 : indexOf(body, delim, 0);
		while (at != -1) {
			int start = at + delim.length;
			if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int n = head.indexOf("name=\"");
			if (n >= 0) {
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				byte[] content = new byte[next - headEnd - 4];
				System.arraycopy(body, headEnd + 4, content, 0, content.length);
				parts.put(name, content);
			}
			at = next;
		}
		return parts;
	}

	static boolean startsWith(byte[] a, int from, String s) {
		return indexOf(a, s.getBytes(StandardCharsets.ISO_8859_1), from) == from;
	}

	static int indexOf(byte[] a, byte[] p, int from) {
		outer: for (int i = Math.max(0, from); i + p.length <= a.length; i++) {
			for (int k = 0; k < p.length; k++)
				if (a[i + k] != p[k])
					continue outer;
			return i;
		}
		return -1;
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	static void answer(HttpExchange ex, int code, String text, String sid) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		// each connection ends with its answer
		ex.getResponseHeaders().set("Connection", "close");
		if (sid != null)
			ex.getResponseHeaders().set("session-id", sid);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + text);
	}
}
