// Stand-in for the game's level server (http://game-site.example/levels/<lang>/): a plain file server over a folder.
// The game keeps its own URL; its JVM is pointed here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so
// requests arrive as "GET http://game-site.example/levels/en/spisok.txt" and are answered by the path:
// /levels/<rest> -> <folder>/<rest>: 200 with the file's bytes; 404 for a missing file; 403 for a folder or a path
// leading out of the folder; 405 for any method but GET. Needs only the JDK (11 or later):
//   java stubs/LevelServer.java [port, default 8090] [folder, default stubs/levels]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File root = new File(args.length > 1 ? args[1] : "stubs/levels").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, path.startsWith("/levels/") ? path.substring(8) : path).getCanonicalFile();
			int status = !exchange.getRequestMethod().equals("GET") ? 405
					: !file.toPath().startsWith(root.toPath()) || file.isDirectory() ? 403 : file.isFile() ? 200 : 404;
			byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
			answer(exchange, status, body);
		});
		server.start();
		System.out.println("level server on 127.0.0.1:" + port + ", files from " + root);
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
