/*
 * Serves plain HTTP on localhost at the given port, answering OK on the chosen carrier's path and
 * NG on the other two.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 広告サーバーのスタンドイン（本物の広告サーバーではありません）。
 * 通信事業者判定API /iskd/1.0/ /issb/1.0/ /isnd/1.0/ だけに答え、
 * 起動時に指定した事業者 (KDDI, SoftBank, NTT DOCOMO) には OK、それ以外には NG を返します。
 * 起動: java stubs/AdServerStub.java PORT CARRIER
 */
public class AdServerStub {

	public static HttpServer start(final int port, final String carrier) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		answer(server, "/iskd/1.0/", "KDDI".equals(carrier));
		answer(server, "/issb/1.0/", "SoftBank".equals(carrier));
		answer(server, "/isnd/1.0/", "NTT DOCOMO".equals(carrier));
		server.start();
		return server;
	}

	private static void answer(final HttpServer server, final String path, final boolean ok) {
		server.createContext(path, exchange -> {
			final byte[] body = (ok ? "OK" : "NG").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public static void main(final String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("AdServerStub: " + args[1] + " on localhost:" + args[0]);
	}
}
