/*
 * GTServer - a local STAND-IN for the servers the com.pelmevio app talks to.
 * It is NOT the real tracking, web (PHP) or licence server; it only imitates
 * their interfaces well enough for development and tests:
 *   - tracking server: UDP + TCP text messages, each logged and answered "ACK"
 *   - web (PHP) server: get/put/delete pages backed by plain text files
 *   - licence server: /php_register.php, which always answers "refused"
 * Listens on 127.0.0.1 only. JDK 17 standard library only.
 * Run: java stubs/GTServer.java [udpPort tcpPort httpPort dataDir]
 *      (defaults: 5000 5001 8080 stubs/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

public class GTServer {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    static Path dataDir;

    public static void main(String[] args) throws Exception {
        int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5001;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        dataDir = Paths.get(args.length > 3 ? args[3] : "stubs/data");
        Files.createDirectories(dataDir);

        DatagramSocket udp = new DatagramSocket(udpPort, LOCAL);
        ServerSocket tcp = new ServerSocket(tcpPort, 50, LOCAL);
        HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, httpPort), 0);
        http.createContext("/", GTServer::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool());

        new Thread(() -> udpLoop(udp), "udp").start();
        new Thread(() -> tcpLoop(tcp), "tcp").start();
        http.start();
        System.out.println("GTServer stand-in on 127.0.0.1: UDP " + udpPort + ", TCP " + tcpPort
                + ", HTTP " + httpPort + ", data " + dataDir.toAbsolutePath());
    }

    /** Prints a line to stdout and appends it to dataDir/fileName at once. */
    static synchronized void log(String fileName, String line) {
        System.out.println(line);
        try {
            Files.writeString(dataDir.resolve(fileName), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("log failed: " + e);
        }
    }

    // ---------------- tracking server ----------------

    static void udpLoop(DatagramSocket sock) {
        byte[] buf = new byte[65535];
        byte[] ack = "ACK".getBytes(StandardCharsets.UTF_8);
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)
                        .replaceAll("[\r\n]+$", "");
                log("messages.log", "UDP " + msg);
                sock.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("udp: " + e);
            }
        }
    }

    static void tcpLoop(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> tcpClient(s), "tcp-client").start();
            } catch (IOException e) {
                System.err.println("tcp: " + e);
            }
        }
    }

    static void tcpClient(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                log("messages.log", "TCP " + line);
                out.write("ACK\n");
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("tcp client: " + e);
        }
    }

    // ---------------- web (PHP) server and licence server ----------------

    static void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String page = path.length() > 1 ? path.substring(1).split("/", 2)[0] : "";
            Map<String, String> q = parseQuery(rawQuery);
            log("web.log", "WEB " + path + "?" + (rawQuery == null ? "" : decode(rawQuery)));

            if (page.equals("php_register.php")) {
                reply(ex, 200, "refused"); // licence stand-in: never registers
                return;
            }
            String file = switch (page) {
                case "php_get_parameters.php", "php_put_parameter.php", "php_delete_parameter.php" -> "parameters.txt";
                case "php_get_officers.php" -> "officers.txt";
                case "php_gt_get_contacts.php" -> "contacts.txt";
                case "php_get_asset.php" -> "asset.txt";
                default -> null;
            };
            if (file == null) {
                reply(ex, 404, "not found");
                return;
            }
            String licence = q.getOrDefault("LicenseNumber", "");
            if (!licence.matches("[A-Za-z0-9_-]+")) {
                reply(ex, 400, "bad LicenseNumber");
                return;
            }
            Path f = dataDir.resolve(licence).resolve(file);
            if (page.startsWith("php_get_") || page.startsWith("php_gt_get_")) {
                reply(ex, 200, String.join(";", readLines(f)));
                return;
            }
            String record = q.getOrDefault("Parameter", "") + "," + q.getOrDefault("Value", "");
            synchronized (GTServer.class) {
                List<String> lines = readLines(f);
                lines.removeIf(record::equals);
                if (page.equals("php_put_parameter.php")) lines.add(record);
                Files.createDirectories(f.getParent());
                Files.write(f, lines, StandardCharsets.UTF_8);
            }
            reply(ex, 200, "OK");
        } catch (Exception e) {
            System.err.println("http: " + e);
        }
    }

    static List<String> readLines(Path f) throws IOException {
        List<String> lines = new ArrayList<>();
        if (!Files.exists(f)) return lines;
        for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            if (!l.isBlank()) lines.add(l.strip());
        }
        return lines;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // malformed escape: keep as sent
        }
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
