package jp.co.melsalor.salonapps.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * SOAP 1.2 over HTTP: posts an envelope, parses the reply and finds its return element.
 */
public class SoapHelper
{
    /**
     * When set (e.g. http://127.0.0.1:8080), this takes the place of the scheme, host and port of
     * every URL given to sendRequest.
     */
    public static final String API_URL_PROPERTY = "salonapps.api.url";

    /**
     * Posts the envelope and returns the reply's text, or an empty text when the request fails.
     */
    public static String sendRequest(Context c, String url, String soapAction, String request)
    {
        HttpURLConnection connection = null;
        try {
            String apiUrl = System.getProperty(API_URL_PROPERTY);
            URL target = apiUrl == null ? new URL(url) : new URL(apiUrl + new URL(url).getFile());

            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/soap+xml;charset=UTF-8;action=\"" + soapAction + "\"");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.d("SoapHelper", e.toString());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Document stringToDOM(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Returns the first element named "return" at or under node, or null when there is none.
     */
    public static Node findReturnNode(Node node)
    {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && "return".equals(node.getLocalName())) {
            return node;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Node found = findReturnNode(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
