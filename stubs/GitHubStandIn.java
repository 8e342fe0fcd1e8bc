// Stand-in for GitHub's two hosts, the contents API and the raw host, serving a local folder as the
// repository's main branch. Start: java stubs/GitHubStandIn.java REPO_FOLDER PORT (PORT 0 takes a free one).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GitHubStandIn {

    /**
     * Any owner and repository name serve the same folder, whereas GitHub answers 404 for a
     * repository that does not exist.
     */
    private static final Pattern CONTENTS = Pattern.compile("/repos/([^/]+)/([^/]+)/contents/?(.*)");
    private static final Pattern RAW = Pattern.compile("/([^/]+)/([^/]+)/main/(.+)");

    public static void main(String[] args) throws IOException {
        Path repo = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> answer(exchange, repo));
        server.start();
        System.out.println("GitHub stand-in listening on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Path repo) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher contents = CONTENTS.matcher(path);
        Matcher raw = RAW.matcher(path);
        // A file path gets a 404 here, whereas GitHub's contents API returns that file's metadata.
        if (contents.matches() && Files.isDirectory(repo.resolve(contents.group(3)))) {
            String rawBase = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/" + contents.group(1) + "/" + contents.group(2) + "/main/";
            send(exchange, 200, listing(repo, contents.group(3), rawBase).getBytes(StandardCharsets.UTF_8));
        } else if (contents.matches()) {
            send(exchange, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
        } else if (raw.matches() && Files.isRegularFile(repo.resolve(raw.group(3)))) {
            send(exchange, 200, Files.readAllBytes(repo.resolve(raw.group(3))));
        } else {
            send(exchange, 404, "404: Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String listing(Path repo, String folder, String rawBase) throws IOException {
        try (Stream<Path> stream = Files.list(repo.resolve(folder))) {
            return stream.sorted().map(entry -> {
                String entryPath = repo.relativize(entry).toString();
                boolean dir = Files.isDirectory(entry);
                // Entries carry only these four fields; GitHub's also include sha, size and links.
                return "{\"name\":\"" + entry.getFileName() + "\",\"path\":\"" + entryPath
                        + "\",\"type\":\"" + (dir ? "dir" : "file") + "\",\"download_url\":"
                        + (dir ? "null" : "\"" + rawBase + entryPath + "\"") + "}";
            }).collect(Collectors.joining(",", "[", "]"));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
