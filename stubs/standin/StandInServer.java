/*
 * Stand-in for the check-in SOAP service and the Greek declarations API, neither of which can be
 * had here. Written for this project on the JDK's HttpServer; state lives in memory.
 *
 *   java stubs/standin/StandInServer.java [port]     (from the project root; port 8089 by default,
 *                                                     the one res/raw/settings.json names)
 *
 * POST (any path): SOAP 1.1 docheckinElement(pBtuid, pSceid, pPhacode, pTicketno, pCheckinstatus),
 *   answered with one docheckinElementResponse element holding status, message and data. Tickets
 *   come from stubs/tickets.txt.
 * GET /api/declarations/{id}: stubs/declarations/{id}.json, 404 for an unknown id. A token
 *   {{day:N}} in a file becomes today plus N days as dd/MM/yyyy, so sample dates stay current.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern DAY_TOKEN = Pattern.compile("\\{\\{day:(-?\\d+)}}");
    private static final DateTimeFormatter GR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** ticket number -> {scene id, port code, details JSON} */
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Set<String> checkedIn = ConcurrentHashMap.newKeySet();
    private final Path declarations;
    private final HttpServer server;

    public StandInServer(int port, Path stubsDir) throws IOException {
        for (String line : Files.readAllLines(stubsDir.resolve("tickets.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", 4);
            tickets.put(f[0], new String[]{f[1], f[2], f[3]});
        }
        declarations = stubsDir.resolve("declarations");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer s = new StandInServer(port, Paths.get("stubs"));
        System.out.println("stand-in listening on http://127.0.0.1:" + s.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/api/declarations/")) {
                declaration(ex, path.substring("/api/declarations/".length()));
            } else if ("POST".equals(ex.getRequestMethod())) {
                checkin(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/xml;charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
        }
    }

    private void declaration(HttpExchange ex, String id) throws IOException {
        Path file = declarations.resolve(id + ".json");
        if (!id.matches("[A-Za-z0-9-]+") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "declaration not found");
            return;
        }
        Matcher m = DAY_TOKEN.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        StringBuffer json = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(json, LocalDate.now().plusDays(Long.parseLong(m.group(1))).format(GR_DATE));
        }
        m.appendTail(json);
        send(ex, 200, "application/json;charset=utf-8", json.toString());
    }

    private void checkin(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        NodeList operations = doc.getElementsByTagNameNS("*", "docheckinElement");
        if (operations.getLength() == 0) {
            throw new IllegalArgumentException("unknown operation");
        }
        Element method = (Element) operations.item(0);
        String ticketNo = text(method, "pTicketno").trim();
        String[] ticket = tickets.get(ticketNo);
        String status = "0";
        String message;
        if (ticket == null) {
            message = "ticket not found";
        } else if (checkedIn.contains(ticketNo)) {
            message = "ticket already checked in";
        } else if ((!ticket[0].equals(text(method, "pSceid")) || !ticket[1].equals(text(method, "pPhacode")))
                && "0".equals(text(method, "pCheckinstatus"))) {
            message = "ticket is for another route";
        } else {
            checkedIn.add(ticketNo);
            status = "1";
            message = "ticket checked in";
        }
        String ns = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
        send(ex, 200, "text/xml;charset=utf-8", envelope("<ns:docheckinElementResponse xmlns:ns=\"" + escape(ns) + "\">"
                + "<status>" + status + "</status><message>" + escape(message) + "</message>"
                + (ticket == null ? "" : "<data>" + escape(ticket[2]) + "</data>")
                + "</ns:docheckinElementResponse>"));
    }

    private static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
