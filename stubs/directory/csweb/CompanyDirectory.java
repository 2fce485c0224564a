/*
 * Stand-in for the company directory (https://api.example:8989/csweb/index.php), a server that
 * can't be had here. It answers acao=services&qry=<text> (query string or form body) with a JSON
 * array of {"ID", "CLIENTE", "URL"} for the companies in companies.tsv whose CLIENTE contains the
 * text, case ignored. Start: java stubs/directory/csweb/CompanyDirectory.java [port] [companies.tsv]
 * It speaks TLS with the self-signed key for api.example in directory.p12 (password "directory"),
 * beside the companies file; the tests' JVM trusts that file (see pom.xml).
 */
package csweb;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads the companies file and the key store once in start, so later edits to either need a
 * restart; each request then joins the raw query and the form body into one map, where a name in
 * the body overrides the same name in the query, and filters the loaded lines, skipping any
 * without exactly three tab-separated fields, with an empty qry matching every line.
 */
public class CompanyDirectory {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8989,
                args.length > 1 ? args[1] : "stubs/directory/companies.tsv");
    }

    public static HttpServer start(int port, String companiesFile) throws Exception {
        List<String> companies = Files.readAllLines(Paths.get(companiesFile), StandardCharsets.UTF_8);
        char[] password = "directory".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(companiesFile).resolveSibling("directory.p12"))) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/csweb/index.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery() + "&" + form);
            StringBuilder json = new StringBuilder("[");
            String qry = params.getOrDefault("qry", "").toLowerCase(Locale.ROOT);
            if ("services".equals(params.get("acao"))) {
                for (String line : companies) {
                    String[] c = line.split("\t");
                    if (c.length == 3 && c[1].toLowerCase(Locale.ROOT).contains(qry)) {
                        if (json.length() > 1) json.append(',');
                        json.append("{\"ID\":").append(Integer.parseInt(c[0]))
                                .append(",\"CLIENTE\":").append(quote(c[1]))
                                .append(",\"URL\":").append(quote(c[2])).append('}');
                    }
                }
            }
            byte[] answer = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> params = new HashMap<>();
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }
}
