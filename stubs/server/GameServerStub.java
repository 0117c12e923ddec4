import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wml.Wml;

/**
 * Stand-in for the game server, which is not rebuilt: it answers the protocol that ServerConnector
 * speaks on 127.0.0.1:9080 over TLS, path /gs/gameserver.do. Its key and certificate (for
 * wap.portal.example) are in stubs/server/stub.p12, which the game trusts through
 * -Djavax.net.ssl.trustStore. A game request is the ints 19, 54, id, step,
 * request type and command, the name and password as UTF, then the body. The reply is chosen from
 * what was sent. The password picks the reply kind: "go", "msg",
 * "ask" and "note" give a connect reply (success action 0, 1, 2, 3) whose follow-up is /gs/follow,
 * "wml" and "wbxml" a transparent reply whose follow-up is a WML page (text or WBXML) with a
 * MISC_U= link back here, "retry" an unreadable reply and then the usual one, "slow" the usual
 * one after a second. The usual reply, and
 * that of /gs/follow, is by request type: a message for the upload (type 2, which it keeps), a
 * file reply in hex text for types 3 and 5, a number for 4, raw data for 6. A request with
 * a status= query is a status report, kept apart from the requests.
 */
public final class GameServerStub {
    static final String BASE = "https://wap.portal.example:9080/gs/";
    /** The key store of the server's key and certificate, from the project's folder, and its password. */
    static final String KEY_STORE = "stubs/server/stub.p12";
    static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();
    /** The uploads kept, by player name. */
    public static final Hashtable uploads = new Hashtable();
    /** The status reports received, by their status. */
    public static final Hashtable reports = new Hashtable();
    private static boolean retried;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start(9080);
        System.out.println("game-server stand-in on 127.0.0.1:9080");
    }

    public static HttpServer start(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(KEY_STORE), KEY_STORE_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gs/", GameServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String type = "application/octet-stream";
        if (query.startsWith("status=")) {
            reports.put(query.substring(7), body);
        } else if (path.endsWith("/follow")) {
            reply(out, Integer.parseInt(query.substring(5)));
        } else if (path.endsWith("/page")) {
            String page = "<wml><card><p><a href=\"" + BASE + "home\">home</a><a href=\"" + BASE
                    + "link?MISC_U=" + BASE + "gameserver.do?from=wml\">go</a></p></card></wml>";
            if (query.equals("format=wbxml")) {
                type = "application/vnd.wap.wmlc";
                writeWbxml(bytes);
            } else {
                type = "text/vnd.wap.wml";
                bytes.write(page.getBytes("UTF-8"));
            }
        } else {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            if (in.readInt() != 19 || in.readInt() != 54) {
                out.writeByte(-1);
            } else {
                in.readInt();
                in.readInt();
                int requestType = in.readInt();
                in.readInt();
                String name = in.readUTF();
                String password = in.readUTF();
                if (password.equals("slow")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                if (query.equals("from=wml")) {
                    message(out, "WML link followed");
                } else {
                    if (requestType == 2) {
                        uploads.put(name, readAll(in));
                    }
                    answer(out, requestType, password);
                }
            }
        }
        byte[] data = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    private static void answer(DataOutputStream out, int requestType, String password) throws IOException {
        String[] connect = {"go", "msg", "ask", "note"};
        for (int i = 0; i < connect.length; i++) {
            if (password.equals(connect[i])) {
                linkReply(out, 56, i, "Server says: " + password, BASE + "follow?type=" + requestType, 0);
                return;
            }
        }
        if (password.equals("wml") || password.equals("wbxml")) {
            linkReply(out, 115, 0, "", BASE + "page?format=" + password, 1);
        } else if (password.equals("retry") && !retried) {
            retried = true;
            out.writeByte(56);
        } else {
            retried = false;
            reply(out, requestType);
        }
    }

    /** A connect (56) or transparent (115) reply. */
    private static void linkReply(DataOutputStream out, int kind, int action, String msg, String url, int params)
            throws IOException {
        out.writeByte(kind);
        out.writeByte(0);
        out.writeByte(action);
        out.writeUTF(msg);
        out.writeUTF(url);
        out.writeByte(params);
        for (int i = 0; i < params; i++) {
            out.writeByte(i);
        }
        out.writeByte(0);
        out.writeByte(2);
        out.writeByte(0);
    }

    /** The reply for a request type: a file reply for 3, 4, 5 and 6, else a message. */
    private static void reply(DataOutputStream out, int requestType) throws IOException {
        if (requestType == 3 || requestType == 5) {
            out.writeByte(49);
            out.write("CAFE01".getBytes());
        } else if (requestType == 4) {
            out.writeByte(49);
            out.write("42".getBytes());
        } else if (requestType == 6) {
            out.writeByte(49);
            out.write(new byte[] {1, 2, 3});
        } else {
            message(out, requestType == 2 ? "Upload received" : "Done");
        }
    }

    private static void message(DataOutputStream out, String text) throws IOException {
        out.writeByte('m');
        out.writeUTF(text);
    }

    private static void writeWbxml(OutputStream os) throws IOException {
        WbxmlSerializer s = Wml.createSerializer();
        s.setOutput(os, null);
        s.startDocument(null, null);
        s.startTag(null, "wml").startTag(null, "card").startTag(null, "p");
        s.startTag(null, "a").attribute(null, "href", BASE + "home").text("home").endTag(null, "a");
        s.startTag(null, "a").attribute(null, "href", BASE + "link?MISC_U=" + BASE + "gameserver.do?from=wml");
        s.text("go").endTag(null, "a");
        s.endTag(null, "p").endTag(null, "card").endTag(null, "wml");
        s.endDocument();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
