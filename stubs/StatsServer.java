/*
 * Stand-in for the stats server at api.beacon-stats.example, which can't be had here. Run as its own
 * process: java stubs/StatsServer.java <dir>. It serves HTTPS on 127.0.0.1:443 with a self-signed
 * certificate for api.beacon-stats.example, made with keytool on its first start in <dir>, beside
 * the truststore (password changeit) that clients need. Each report on
 * /api/pushlist/ibeaconlocation is recorded and printed, and the answer is that report's fields
 * with the number of reports so far for its beacon (or its location, when major and minor are
 * empty).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatsServer {

    static final String HOST = "api.beacon-stats.example";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final List<Map<String, String>> reports = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File keystore = new File(dir, "keystore.p12");
        if (!keystore.exists()) makeCertificate(dir, keystore);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StatsServer::handle);
        server.start();
        System.out.println("Stats server stand-in listening on https://" + HOST + " (127.0.0.1:443)");
    }

    static void makeCertificate(File dir, File keystore) throws Exception {
        dir.mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String cert = new File(dir, "server.pem").getPath();
        String truststore = new File(dir, "truststore.jks").getPath();
        run(keytool, "-genkeypair", "-alias", "stats", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "stats", "-file", cert,
                "-keystore", keystore.getPath(), "-storepass", "changeit");
        run(keytool, "-importcert", "-noprompt", "-alias", "stats", "-file", cert, "-storetype", "JKS",
                "-keystore", truststore, "-storepass", "changeit");
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String answer;
        int status = 200;
        if (!exchange.getRequestURI().getPath().equals("/api/pushlist/ibeaconlocation")) {
            status = 404;
            answer = "Not found";
        } else {
            Map<String, String> report = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                report.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            reports.add(report);
            long count = reports.stream().filter(r -> subject(r).equals(subject(report))).count();
            answer = "Recorded " + report + " reports=" + count;
            System.out.println(answer);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A report is about its beacon, or about its location when major and minor are empty.
     */
    static String subject(Map<String, String> report) {
        if (report.getOrDefault("major", "").isEmpty() && report.getOrDefault("minor", "").isEmpty()) {
            return "location " + report.get("latitude") + "," + report.get("longitude");
        }
        return "beacon " + report.get("uuid") + " " + report.get("major") + " " + report.get("minor");
    }
}
