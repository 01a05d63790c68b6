/*
 * Fetches a membership card's point history from a SOAP service and turns the XML reply into a
 * PointHistorySearch model. Both public methods search a fixed window from three years before
 * construction day up to that day, and they differ only in how many records they ask for. Each
 * call builds the request envelope, waits for the reply string from SoapHelper, and parses the
 * return node's children into counts, error fields and one Record per beanList element. A reply
 * without a return node, or any parse or number failure, yields null instead of a model.
 */
package jp.co.melsalor.salonapps.service;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.melsalor.salonapps.common.SoapHelper;
import jp.co.melsalor.salonapps.model.PointHistorySearch;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PointHistorySearchService
{
    /**
     * Upper bound on the records that the full history search asks for.
     */
    public static final int DISP_CNT = 100;

    /**
     * Dates are sent as plain yyyyMMdd integers.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Both values are fixed when the object is built, so a long-lived instance keeps searching the
     * window of its construction day.
     */
    private int todayInt, threeYearsAgoInt;

    public PointHistorySearchService()
    {
        Date today = new Date(System.currentTimeMillis());
        todayInt = Integer.parseInt(formatter.format(today));
        // 3year ago
        threeYearsAgoInt = Integer.parseInt(formatter.format(today)) - 30000;
    }

    /**
     * Requests at most one record over the same three-year window.
     */
    public PointHistorySearch getLatestPointHistorySearch(Context c, long cardNb, long companyCd)
    {
        return getPointHistorySearch(c, cardNb, companyCd,
                threeYearsAgoInt, todayInt, 1);
    }

    /**
     * Requests up to DISP_CNT records.
     */
    public PointHistorySearch getPointHistorySearch(Context c, long cardNb, long companyCd)
    {
        return getPointHistorySearch(c, cardNb, companyCd,
                threeYearsAgoInt, todayInt, DISP_CNT);
    }

    /**
     * Builds the envelope, sends it as the getPointHistory SOAP action, logs request and reply,
     * and parses the reply; a null from createModel goes straight back to the caller.
     */
    private PointHistorySearch getPointHistorySearch(
            Context c,
            long cardNb,
            long companyCd,
            int searchPeriodFrom,
            int searchPeriodTo,
            int dispCnt)
    {
        String request = createRequest(cardNb, companyCd, searchPeriodFrom, searchPeriodTo, dispCnt);

        Log.d("request", request);

        String response = SoapHelper.sendRequest(c, "https://crmapi.pointshop.example/satisfa_api/services/PointHistorySearch.PointHistorySearchHttpsSoap12Endpoint", "urn:getPointHistory", request);

        Log.d("response", response);

        return createModel(response);
    }

    /**
     * Fields absent from the reply keep their defaults: 0 for notify and rownum, null for errCd
     * and errMes, and an empty record list.
     */
    private PointHistorySearch createModel(String response)
    {
        int notify = 0;
        int rownum = 0;
        String errCd = null;
        String errMes = null;
        List<PointHistorySearch.Record> records = new ArrayList<>();

        try {
            Document root = SoapHelper.stringToDOM(response);
            // Only the document's first child is searched for the return element; without one the
            // whole reply is treated as unusable.
            Node returnNode = SoapHelper.findReturnNode(root.getFirstChild());

            if (returnNode == null) {
                return null;
            }

            NodeList values = returnNode.getChildNodes();

            for (int i = 0; i < values.getLength(); i++) {
                Node value = values.item(i);
                if (value.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                // Only children in the inout xsd namespace count; for an element with no namespace
                // getNamespaceURI returns null, the resulting exception is caught below, and the
                // method returns null.
                if (!value.getNamespaceURI().equals("http://inout.webapi.hsp/xsd")) {
                    continue;
                }

                // Each beanList element becomes one Record, appended in reply order.
                if (value.getNodeType() == Node.ELEMENT_NODE && value.getLocalName().equals("beanList")) {
                    records.add(getHistoryRecord(value));
                    continue;
                }

                // Only the first child is read, so the value is the element's leading text node;
                // an empty element is skipped and keeps its default.
                Node text = value.getFirstChild();

                if (text == null) {
                    continue;
                }
                String textValue = text.getNodeValue();

                // Unknown names are ignored; a non-numeric notify or rownum throws, and the whole
                // reply then yields null.
                switch (value.getLocalName()) {
                    case "notify":
                        notify = Integer.parseInt(textValue);
                        break;
                    case "rownum":
                        rownum = Integer.parseInt(textValue);
                        break;
                    case "errCd":
                        errCd = textValue;
                        break;
                    case "errMes":
                        errMes = textValue;
                        break;
                }
            }
        } catch (Exception e) {
            // This catch covers parse and number errors from this loop and from getHistoryRecord
            // alike.
            Log.d("response", e.toString());
            return null;
        }

        return new PointHistorySearch(records, notify, rownum, errCd, errMes);
    }

    /**
     * Reads one beanList entry, skipping elements outside the bean xsd namespace; missing fields
     * default to 0 or an empty string.
     */
    private PointHistorySearch.Record getHistoryRecord(Node node)
    {
        int kaiageDt = 0;
        String tenpoNa = "";
        String reason = "";
        int addpointQt = 0;
        int rejiNb = 0;
        Node child;

        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!child.getNamespaceURI().equals("http://bean.db.webapi.hsp/xsd")) {
                continue;
            }

            Node text = child.getFirstChild();

            if (text == null) {
                continue;
            }

            String textValue = text.getNodeValue();
            // A non-numeric kaiageDt, addpointQt or rejiNb throws out to createModel, which then
            // returns null for the whole reply, not only this record.
            switch (child.getLocalName()) {
                case "kaiageDt":
                    kaiageDt = Integer.parseInt(textValue);
                    break;
                case "tenpoNa":
                    tenpoNa = textValue;
                    break;
                case "reason":
                    reason = textValue;
                    break;
                case "addpointQt":
                    addpointQt = Integer.parseInt(textValue);
                    break;
                case "rejiNb":
                    rejiNb = Integer.parseInt(textValue);
                    break;
            }
        }

        return new PointHistorySearch.Record(
                kaiageDt,
                tenpoNa,
                reason,
                addpointQt,
                rejiNb
        );
    }

    /**
     * The date bounds are left out when they are not positive, though both public callers pass
     * positive ones; cardNb, companyCd and dispCnt are always sent.
     */
    private String createRequest(long cardNb, long companyCd, int searchPeriodFrom, int searchPeriodTo, int dispCnt)
    {
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:act=\"http://action.webapi.hsp\" xmlns:xsd=\"http://inout.webapi.hsp/xsd\">" +
                "   <soap:Header/>" +
                "   <soap:Body>" +
                "      <act:getPointHistory>" +
                "         <!--Optional:-->" +
                "         <act:in>" +
                "            <!--Optional:-->" +
                "            <xsd:cardNb>" + Long.toString(cardNb) + "</xsd:cardNb>" +
                "            <xsd:companyCd>" + Long.toString(companyCd) + "</xsd:companyCd>" +
                (searchPeriodFrom > 0 ? "            <xsd:searchPeriodFrom>" + Integer.toString(searchPeriodFrom) + "</xsd:searchPeriodFrom>" : "") +
                (searchPeriodTo > 0 ? "            <xsd:searchPeriodTo>" + Integer.toString(searchPeriodTo) + "</xsd:searchPeriodTo>" : "") +
                "            <xsd:dispCnt>" + Integer.toString(dispCnt) +"</xsd:dispCnt>" +
                "         </act:in>" +
                "      </act:getPointHistory>" +
                "   </soap:Body>" +
                "</soap:Envelope>";
    }
}
