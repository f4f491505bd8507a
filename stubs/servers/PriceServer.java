// Stand-in for the exchange's price API and icon host (mobile-api / icons hosts named in the widget code):
// a small HTTPS server on 127.0.0.1. It serves the price list held in a JSON file given to it for any
// user id, and a PNG icon drawn in a colour computed from the icon's name. The stubs/hosts setting and the
// build's test certificate (target/stub-tls) point the code's fixed hosts at it.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PriceServer implements AutoCloseable {
    private static final String PRICE_PATH = "/v5/price/list/";
    private static final String ICON_PATH = "/app_icon/colorful/";

    private final HttpsServer server;
    private final Path priceFile;
    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PriceServer(Path priceFile) throws Exception {
        this.priceFile = priceFile;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** TLS with the build's test certificate, which the stand-in servers share. */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("stub.tls.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/stub-tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        byte[] body;
        int status = 200;
        if (path.startsWith(PRICE_PATH) && path.length() > PRICE_PATH.length()) {
            body = Files.readAllBytes(priceFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
            body = icon(path.substring(ICON_PATH.length(), path.length() - 4));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            status = 404;
            body = "not found".getBytes();
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16x16 PNG of one colour, taken from the name. */
    static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
