package pelmero.bomwallpaper.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for BOM's servers (ftp2.bom.gov.au's radar images, www.bom.gov.au's observations):
 * an HTTP proxy on this machine that serves a folder's files by the requested URL's path.
 */
public class BomServer {

	/**
	 * Serves the folder and points the JVM's http: and ftp: proxies at it
	 */
	public static HttpServer serve(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		for (String protocol : new String[] {"http", "ftp"}) {
			System.setProperty(protocol + ".proxyHost", "127.0.0.1");
			// Replies in HTTP even to ftp: URLs, unlike BOM's FTP radar server.
			System.setProperty(protocol + ".proxyPort", port);
		}
		return server;
	}
}
