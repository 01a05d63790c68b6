// Stands in for the point API server, which can't be reached here: answers getPointHistory over
// SOAP 1.2 from a CSV data file (cardNb,companyCd,kaiageDt,tenpoNa,reason,addpointQt,rejiNb).
// Run: java stubs/pointapi/PointApiStub.java PORT DATAFILE
package pointapi;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Each request that the server from start receives is parsed namespace-aware and passed to reply,
 * which rereads the data file, so edits to it show up without a restart. Request fields are
 * matched by local name in any namespace. A missing or non-numeric dispCnt, a non-numeric date in
 * a matching row or a non-numeric window bound makes the handler answer 500 with the exception
 * text as the body. Setting SoapHelper's salonapps.api.url property to this server's address sends
 * the app's requests here.
 */
public class PointApiStub
{
    private static final String[] RECORD_FIELDS = {"kaiageDt", "tenpoNa", "reason", "addpointQt", "rejiNb"};

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("point API stub on http://127.0.0.1:" + args[0]);
    }

    /**
     * Serves every path on 127.0.0.1:port (0 picks a free port), reading the data file per request.
     */
    public static HttpServer start(int port, Path data) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                body = reply(factory.newDocumentBuilder().parse(exchange.getRequestBody()), data).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The card's records within the window, newest first, at most dispCnt; rownum counts all
     * records in the window. A card the data doesn't hold gets errCd and errMes.
     */
    static String reply(Document request, Path data) throws Exception
    {
        String cardNb = field(request, "cardNb");
        String companyCd = field(request, "companyCd");
        String from = field(request, "searchPeriodFrom");
        String to = field(request, "searchPeriodTo");
        boolean known = false;
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (f.length < 7 || !f[0].equals(cardNb) || !f[1].equals(companyCd)) {
                continue;
            }
            known = true;
            int date = Integer.parseInt(f[2]);
            if ((from == null || date >= Integer.parseInt(from)) && (to == null || date <= Integer.parseInt(to))) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparing((String[] f) -> Integer.parseInt(f[2])).reversed());

        StringBuilder out = new StringBuilder("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + "<ns:getPointHistoryResponse xmlns:ns=\"http://action.webapi.hsp\">"
                + "<ns:return xmlns:ax=\"http://inout.webapi.hsp/xsd\" xmlns:bx=\"http://bean.db.webapi.hsp/xsd\">");
        for (String[] f : found.subList(0, Math.min(Integer.parseInt(field(request, "dispCnt")), found.size()))) {
            out.append("<ax:beanList>");
            for (int i = 0; i < RECORD_FIELDS.length; i++) {
                out.append(element("bx:" + RECORD_FIELDS[i], f[i + 2]));
            }
            out.append("</ax:beanList>");
        }
        if (!known) {
            out.append(element("ax:errCd", "E001")).append(element("ax:errMes", "card not found: " + cardNb));
        }
        out.append(element("ax:notify", "0")).append(element("ax:rownum", Integer.toString(found.size())));
        return out.append("</ns:return></ns:getPointHistoryResponse></s:Body></s:Envelope>").toString();
    }

    private static String field(Document request, String name)
    {
        NodeList nodes = request.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String element(String name, String text)
    {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
