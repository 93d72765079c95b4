/*
 * Stand-in for the ticket web service webservicemanager.asmx (SOAP 1.1, namespace
 * http://tempuri.org/), which can't be had here: a small server on 127.0.0.1 that answers the 13
 * operations the app calls, from the seed data in stubs/webservice/seed.txt and the state that the
 * calls build up while it runs. Every address is served under /HOST/PATH (see the ksoap2 stand-in's
 * ksoap2.endpoint setting) and logged as "HOST Operation".
 * LoginUtente, the sign-in that holds the licence check, always refuses: 0 for credentials it
 * does not know, -2 for an account marked terminated, -1 (no licence) for any other.
 * Start: java webservice.WebServiceStandIn [port] [seed file]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses each POSTed SOAP envelope in handle and takes the operation element's child texts as a
 * flat name-to-text map. It then wraps whatever answer returns in an OperationResponse and
 * OperationResult pair, and an exception thrown while parsing or answering becomes a status-500
 * soap:Fault. The constructor reads the seed records once, as lines of "kind;key=value;..."
 * grouped by kind, and starts each manifestation's counter from its counter value. Because answer
 * is synchronized, the scan state in inside and checks, the counters and the saved contacts change
 * one call at a time. A scan enters with 100, leaves with 300 and is refused with 404, 409 or 410,
 * and each scan is recorded for History. A new contact gets the count of contacts plus one as its
 * id, and it is replaced under the same id when the same idutilizzatore saves the same code again.
 */
public class WebServiceStandIn {
    /** The fields of a contact, as Setutenteapp names them, and the tags that answers give them. */
    private static final String[] FIELDS = {"ragionesociale", "nome", "cognome", "telefono", "cap", "email",
            "siglastato", "siglaprovincia", "note"};
    private static final String[] TAGS = {"Ragionesociale", "Nome", "Cognome", "Telefono", "Cap", "Email",
            "Siglanazione", "Siglaprovincia", "Note"};

    private final HttpServer server;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> seed = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    /** "manifestation|course|code" of each ticket inside. */
    private final Set<String> inside = new HashSet<>();
    /** Each check: manifestation, course, code, flag, date and time, description, gate. */
    private final List<String[]> checks = new ArrayList<>();
    /** Saved contacts by id: the Setutenteapp parameters. */
    private final Map<Integer, Map<String, String>> contacts = new LinkedHashMap<>();

    public WebServiceStandIn(int port, Path seedFile) throws IOException {
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(";");
            Map<String, String> record = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                record.put(pair[0], pair[1]);
            }
            seed.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(record);
        }
        for (Map<String, String> manifestation : records("manifestation")) {
            counters.put(manifestation.get("id"), Integer.parseInt(manifestation.get("counter")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn standIn = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                Paths.get(args.length > 1 ? args[1] : "stubs/webservice/seed.txt"));
        System.out.println("web service stand-in on http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "HOST Operation" for each call so far. */
    public List<String> log() {
        return log;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        int status = 200;
        String body;
        if (path.length < 3 || !path[2].endsWith("webservicemanager.asmx")) {
            status = 404;
            body = "Not found";
        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                Element operation = firstChild(firstChild(envelope, "Body"), null);
                Map<String, String> params = new HashMap<>();
                for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        params.put(n.getLocalName(), n.getTextContent());
                    }
                }
                String name = operation.getLocalName();
                log.add(path[1] + " " + name);
                System.out.println("[web service] " + path[1] + " " + name);
                body = envelope("<" + name + "Response xmlns=\"http://tempuri.org/\">" + el(name + "Result", answer(name, params))
                        + "</" + name + "Response>");
            } catch (Exception e) {
                status = 500;
                body = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                        + "</faultstring></soap:Fault>");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the operation's Result element. */
    private synchronized String answer(String operation, Map<String, String> p) {
        String manifestation = p.get("idmanifestazione");
        switch (operation) {
            case "LoginUtente": {
                Map<String, String> user = null;
                for (Map<String, String> u : records("user")) {
                    if (u.get("email").equalsIgnoreCase(p.get("email")) && u.get("password").equals(p.get("pw"))) {
                        user = u;
                    }
                }
                String result = user == null ? "0" : "terminato".equals(user.get("status")) ? "-2" : "-1";
                return el("Utente", el("Id", result));
            }
            case "LogoutUtente":
                return find("user", "id", p.get("idutente")) != null ? "1" : "-1";
            case "GetCorsi": {
                StringBuilder courses = new StringBuilder();
                for (Map<String, String> course : records("course")) {
                    if (course.get("idmanifestazione").equals(p.get("idManifestazione"))) {
                        courses.append(el("Corso", el("Id", course.get("id")) + el("Nome", esc(course.get("name")))));
                    }
                }
                return courses.toString();
            }
            case "CheckManager": {
                int status = check(p, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                String[] last = checks.get(checks.size() - 1);
                return el("Status", String.valueOf(status)) + el("Messaggio", esc(last[5]))
                        + el("Visitatori", visitors(manifestation, p.get("idcorso")));
            }
            case "SendOffline":
                return check(p, p.get("dataora")) < 400 ? String.valueOf(checks.size()) : "0";
            case "History": {
                StringBuilder rows = new StringBuilder();
                for (String[] c : checks) {
                    if (c[0].equals(manifestation) && c[1].equals(p.get("idcorso")) && c[2].equals(p.get("codice20"))) {
                        rows.append(el("Storico", el("Check", c[3]) + el("DataOra", c[4]) + el("Descrizione", esc(c[5]))
                                + el("Varco", esc(c[6]))));
                    }
                }
                return rows.toString();
            }
            case "GetVisitatori":
                return visitors(manifestation, p.get("idcorso"));
            case "GetCounter":
                return String.valueOf(counters.getOrDefault(manifestation, 0));
            case "SetCounter":
                return String.valueOf(counters.merge(manifestation, Integer.parseInt(p.get("numero")), Integer::sum));
            case "GetUtenteExtraByCode20": {
                int id = savedContact(p);
                Map<String, String> contact = contacts.get(id);
                Map<String, String> ticket = find("ticket", "codice20", p.get("codice20"));
                if (contact == null && (ticket == null || !ticket.get("idmanifestazione").equals(manifestation))) {
                    return "";
                }
                Map<String, String> show = contact != null ? contact : ticket;
                return fields(show, "NULL") + el("Valore", find("manifestation", "id", manifestation).get("levels"))
                        + el("Idextra", String.valueOf(id)) + el("Codice20", esc(show.get("codice20")))
                        + el("Idmanifestazione", esc(manifestation));
            }
            case "GetUtenteExtra": {
                Map<String, String> contact = contacts.get(Integer.parseInt(p.get("idutente")));
                if (contact == null || !contact.get("idutilizzatore").equals(p.get("idutilizzatore"))) {
                    return "";
                }
                return fields(contact, "NULL") + el("Valore", contact.get("valore")) + el("Idextra", p.get("idutente"))
                        + el("Codice20", esc(contact.get("codice20"))) + el("Idmanifestazione", esc(contact.get("idmanifestazione")));
            }
            case "Setutenteapp": {
                if (find("ticket", "codice20", p.get("codice20")) == null) {
                    return "0";
                }
                int id = savedContact(p);
                id = id != 0 ? id : contacts.size() + 1;
                contacts.put(id, p);
                return String.valueOf(id);
            }
            case "GetUsersExtra": {
                StringBuilder rows = new StringBuilder();
                for (Map.Entry<Integer, Map<String, String>> saved : contacts.entrySet()) {
                    if (saved.getValue().get("idutilizzatore").equals(p.get("idutente"))) {
                        rows.append(el("UtenteExtra", el("Idextra", String.valueOf(saved.getKey())) + fields(saved.getValue(), "")
                                + el("Codice20", esc(saved.getValue().get("codice20")))));
                    }
                }
                return rows.toString();
            }
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    /**
     * Applies one scan at the given time and keeps it for History: a ticket of the manifestation
     * enters when it is not inside (100), leaves on ckexit 1 when it is (300), and is refused
     * otherwise (400 or more). Returns the status.
     */
    private int check(Map<String, String> p, String when) {
        String manifestation = p.get("idmanifestazione");
        String code = p.get("codice20");
        String key = manifestation + "|" + p.get("idcorso") + "|" + code;
        boolean exit = "1".equals(p.get("ckexit"));
        Map<String, String> ticket = find("ticket", "codice20", code);
        int status;
        String flag = "OFF";
        String message;
        if (ticket == null || !ticket.get("idmanifestazione").equals(manifestation)) {
            status = 404;
            message = "Biglietto non valido per questa manifestazione";
        } else if (!exit && inside.add(key)) {
            status = 100;
            flag = "ON";
            message = "Ingresso consentito: " + ticket.get("nome") + " " + ticket.get("cognome");
        } else if (exit && inside.remove(key)) {
            status = 300;
            flag = "USCITA";
            message = "Uscita registrata: " + ticket.get("nome") + " " + ticket.get("cognome");
        } else {
            status = exit ? 410 : 409;
            message = exit ? "Biglietto non presente all'interno" : "Biglietto già entrato";
        }
        checks.add(new String[]{manifestation, p.get("idcorso"), code, flag, when, message, "Varco " + p.get("idutilizzatore")});
        return status;
    }

    /** The id of the contact that this exhibitor saved for this code, 0 if none. */
    private int savedContact(Map<String, String> p) {
        for (Map.Entry<Integer, Map<String, String>> saved : contacts.entrySet()) {
            if (saved.getValue().get("idutilizzatore").equals(p.get("idutilizzatore"))
                    && saved.getValue().get("codice20").equals(p.get("codice20"))) {
                return saved.getKey();
            }
        }
        return 0;
    }

    private String visitors(String manifestation, String course) {
        int count = 0;
        for (String key : inside) {
            count += key.startsWith(manifestation + "|" + course + "|") ? 1 : 0;
        }
        return String.valueOf(count);
    }

    /** The contact's fields in the order the app reads them, with the given text for no value. */
    private static String fields(Map<String, String> contact, String none) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            String value = contact.get(FIELDS[i]);
            xml.append(el(TAGS[i], value == null || value.isEmpty() ? none : esc(value)));
        }
        return xml.toString();
    }

    private List<Map<String, String>> records(String kind) {
        return seed.getOrDefault(kind, new ArrayList<>());
    }

    private Map<String, String> find(String kind, String field, String value) {
        for (Map<String, String> record : records(kind)) {
            if (record.get(field).equals(value)) {
                return record;
            }
        }
        return null;
    }

    private static String el(String tag, String content) {
        return content.isEmpty() ? "<" + tag + " />" : "<" + tag + ">" + content + "</" + tag + ">";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + localName + " element");
    }
}
