// Stand-in for the servers behind the SDK's ".example" hosts (charging code, buy URL, order
// relation and statistics pages, game log): not those servers, one small local HTTP server that
// answers as they do. start() binds it to 127.0.0.1 and points the JVM's http.proxyHost and
// http.proxyPort at it, so that every request of the SDK, the WAP gateway's too, lands here and
// none leaves the machine. As a billing stand-in it answers unpaid until setPaid(true).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class ServerStandIn {

    /** Each request as "host header|X-Online-Host|request URI". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each game log line, decoded. */
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    /** The verification code sent to each phone number: the SMS the user would receive. */
    public final Map<String, String> verifyCodes = Collections.synchronizedMap(new HashMap<String, String>());
    /** Each charging code handed out, oldest first. */
    public final List<String> chargingCodes = Collections.synchronizedList(new ArrayList<String>());

    private final Set<String> orderedPackages = Collections.synchronizedSet(new HashSet<String>());
    private final Random random = new Random();
    private volatile boolean paid;
    private HttpServer server;

    public static ServerStandIn start() throws IOException {
        ServerStandIn standIn = new ServerStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setOrdered(String packageId, boolean ordered) {
        if (ordered) {
            orderedPackages.add(packageId);
        } else {
            orderedPackages.remove(packageId);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
        requests.add(hostHeader + "|" + onlineHost + "|" + uri);
        String host = (onlineHost != null ? onlineHost : hostHeader).replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String answer = null;
        if ("charging.example".equals(host) && "/egsb/SMSCharging/sendChargingCode".equals(path)) {
            String code = String.format("%08d", random.nextInt(100000000));
            chargingCodes.add(code);
            answer = "<charging><chargingcode>" + code + "</chargingcode></charging>";
        } else if ("pay.billing.example".equals(host)) {
            answer = buy(query.get("uAccount"), query.get("VERICODE"));
        } else if ("games.example".equals(host) && "/gamecms/wap/item1/client".equals(path)) {
            String pkg = query.get("packageId");
            answer = "cmcc_emag_" + pkg + (orderedPackages.contains(pkg) ? "_true" : "_false");
        } else if ("games.example".equals(host) && path.startsWith("/gamecms/wap/game/fairy/")) {
            answer = "hRet=0";
        } else if ("gamelog.example".equals(host) && "/charging/log/accessGameLog".equals(path)) {
            logLines.add(unzip(exchange.getRequestBody()));
            answer = "ok";
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String buy(String account, String code) {
        if (account != null && code == null) {
            verifyCodes.put(account, String.format("%06d", random.nextInt(1000000)));
            return "hRet=0";
        }
        boolean verified = account == null || code.equals(verifyCodes.get(account));
        return verified && paid ? "hRet=0\rstatus=paid" : "hRet=1\rstatus=unpaid";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String unzip(InputStream body) throws IOException {
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = body.read(buffer)) > 0; ) {
            posted.write(buffer, 0, n);
        }
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(posted.toByteArray()));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (zip.getNextEntry() != null) {
            for (int n; (n = zip.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        return text.toString("UTF-8");
    }
}
