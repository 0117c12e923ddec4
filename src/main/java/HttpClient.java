/*
 * Sends HTTP requests through MIDP's HttpConnection. An instance opens its connection in the
 * constructor, keeps the reply and sends the status report afterwards through submitStatus, once
 * setReportUrl (and, optionally, setReportData) has been called. The static execute does the
 * actual exchange: it adds the X-Online-Host header through the gateway, writes any body, and
 * returns the reply only on 200 OK. createRequest picks a link out of WML text, and decodeWbxml
 * turns binary WML into that text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.wml.Wml;
import org.xmlpull.v1.XmlPullParser;

/**
 * The HTTP layer over MIDP's HttpConnection. Through the WAP gateway ("proxy") a request names its
 * host in an X-Online-Host header. An instance is a follow-up connection, made when it is built,
 * and sends the status report of a request.
 */
public final class HttpClient {
    private boolean proxy;
    private byte status;
    private HttpResponse response;
    private String reportUrl;
    private byte[] reportData;

    /**
     * Connects to url (none when it is null), with the first count bytes of params as the body;
     * option 1, or a body, makes it a POST.
     */
    public HttpClient(String url, boolean proxy, byte count, byte[] params, byte option) {
        this.proxy = proxy;
        if (url == null) {
            return;
        }
        byte[] body = null;
        // count is a byte, so at most 127 bytes of params make the body; 0 or less sends none.
        if (count > 0) {
            body = new byte[count];
            System.arraycopy(params, 0, body, 0, count);
        }
        this.response = execute(new HttpRequest(url, option == 1 || body != null ? "POST" : "GET", body, null), proxy, null);
        // Status is 1 only when execute returned a 200 reply.
        this.status = (byte) (this.response != null ? 1 : 0);
    }

    /** 1 when the connection got a reply. */
    public byte getStatus() {
        return this.status;
    }

    public HttpResponse getResponse() {
        return this.response;
    }

    /** The url the status report goes to. */
    public void setReportUrl(String url) {
        this.reportUrl = url;
    }

    /** The data the status report carries. */
    public void setReportData(byte[] data) {
        this.reportData = data;
    }

    /**
     * Sends the status report: a POST to the report url with a status=error query, whose body is
     * the ints prefix, errPrefix and error, then the report's data.
     */
    public void submitStatus(int prefix, int errPrefix, int error) {
        // Without a report url nothing is sent.
        if (this.reportUrl == null) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The body starts with three 4-byte big-endian ints, 12 bytes in all, then the report
            // data as is.
            dos.writeInt(prefix);
            dos.writeInt(errPrefix);
            dos.writeInt(error);
            if (this.reportData != null) {
                dos.write(this.reportData);
            }
            // The query is joined with '?' or '&' depending on whether the url has a query yet: a
            // report url without '?' and error 5 gets "?status=5" appended.
            String url = this.reportUrl + (this.reportUrl.indexOf('?') < 0 ? '?' : '&') + "status=" + error;
            execute(new HttpRequest(url, "POST", bos.toByteArray(), null), this.proxy, null);
        } catch (Exception e) {
        }
    }

    /**
     * The request of the i-th link (from 0) of a WML page, or null when the page has fewer.
     */
    public HttpRequest createRequest(String wml, int i) {
        int at = -1;
        // Each pass finds the next href=" after the previous one, so i = 1 takes the second link.
        for (int n = 0; n <= i; n++) {
            at = wml.indexOf("href=\"", at + 1);
            if (at < 0) {
                return null;
            }
        }
        // The 6 skips the href=" itself; the link runs up to the next quote.
        at += 6;
        return new HttpRequest(wml.substring(at, wml.indexOf('"', at)), "GET", null, null);
    }

    /**
     * Sends one request; headers holds extra name, value pairs. Returns the reply, or null when
     * there is none or it is not 200 OK.
     */
    public static HttpResponse execute(HttpRequest request, boolean proxy, String[] headers) {
        HttpConnection c = null;
        try {
            String url = request.getUrl();
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(request.getMethod());
            if (proxy) {
                int start = url.indexOf("://") + 3;
                int end = start;
                while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
                    end++;
                }
                c.setRequestProperty("X-Online-Host", url.substring(start, end));
            }
            // Headers come in name, value pairs; a lone last name is ignored.
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            byte[] body = request.getBody();
            // The body is written before the response code is asked for, because asking for it
            // sends the request.
            if (body != null) {
                c.setRequestProperty("Content-Type", request.getContentType());
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // The reply is read in 1 KB chunks until the stream ends.
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            in.close();
            return new HttpResponse(c.getType(), bos.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns a WBXML (binary WML) page into its text, or null when it cannot be read.
     */
    public static String decodeWbxml(byte[] data) {
        try {
            WbxmlParser parser = Wml.createParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            StringBuffer text = new StringBuffer();
            // Tags and their attributes are rebuilt as text, text is copied, and every other kind
            // of event is left out.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text.append('<').append(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        text.append(' ').append(parser.getAttributeName(i)).append("=\"")
                                .append(parser.getAttributeValue(i)).append('"');
                    }
                    text.append('>');
                } else if (event == XmlPullParser.END_TAG) {
                    text.append("</").append(parser.getName()).append('>');
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
            }
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
