/*
 * Stand-in for the picture website that Sketcher uploads selections to, which cannot be had
 * here: a small working replacement on this machine.
 *
 *     java -cp target/sketcher-1.0-SNAPSHOT.jar uploadsite.UploadSite 8090 uploads
 */
package uploadsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Receives POST /upload with the image as the body and title, description, mature, user, secret
 * and format in the query. It checks the fields, stores the image with a text file of its details
 * in its folder, and answers with one line of text: 200 when stored, 400 with the reason when
 * refused. The secret is not checked: there is no sign-in service here.
 */
public class UploadSite implements HttpHandler {
	private final File folder;

	UploadSite(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload site on port " + server.getAddress().getPort() + ", storing in " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/upload", new UploadSite(folder));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		byte[] image = exchange.getRequestBody().readAllBytes();
		String format = fields.getOrDefault("format", "");

		if (!"POST".equals(exchange.getRequestMethod()))
			answer(exchange, 405, "Pictures are uploaded with POST.");
		else if (fields.getOrDefault("title", "").trim().isEmpty())
			answer(exchange, 400, "Please give your picture a title.");
		else if (fields.getOrDefault("user", "").isEmpty())
			answer(exchange, 400, "Please sign in to upload pictures.");
		else if (!format.equals("png") && !format.equals("jpeg"))
			answer(exchange, 400, "Only PNG and JPEG pictures are taken.");
		else if (ImageIO.read(new ByteArrayInputStream(image)) == null)
			answer(exchange, 400, "The picture could not be read.");
		else
			answer(exchange, 200, "Thank you! Your picture is stored as " + store(fields, format, image) + ".");
	}

	private synchronized String store(Map<String, String> fields, String format, byte[] image) throws IOException {
		int number = 1;
		while (new File(folder, number + ".png").exists() || new File(folder, number + ".jpeg").exists()
				|| new File(folder, number + ".txt").exists())
			number++;
		String name = number + "." + format;
		Files.write(new File(folder, name).toPath(), image);
		String details = "title=" + fields.get("title") + "\ndescription=" + fields.getOrDefault("description", "")
				+ "\nmature=" + fields.getOrDefault("mature", "0") + "\nuser=" + fields.get("user") + "\n";
		Files.write(new File(folder, number + ".txt").toPath(), details.getBytes(StandardCharsets.UTF_8));
		return name;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
