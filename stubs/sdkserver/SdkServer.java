/*
 * Stand-in for the network SDK's server, which can't be had. It answers every POST under /api/
 * with the form fields it received, as its body, and serves each /download/NAME from the folder it
 * is given (404 when NAME is not there).
 *
 * Run: java stubs/sdkserver/SdkServer.java PORT FOLDER
 * then point the SDK at it with -Dbrisato.server.url=http://127.0.0.1:PORT
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SdkServer {

	private final HttpServer server;

	private SdkServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", exchange -> answer(exchange, 200, exchange.getRequestBody().readAllBytes()));
		server.createContext("/download/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/download/".length()));
			if (file.isFile()) {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	/**
	 * Port 0 takes a free port.
	 */
	public static SdkServer start(int port, File folder) throws IOException {
		return new SdkServer(port, folder);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		SdkServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SDK server stand-in at " + server.baseUrl());
	}
}
