/**
 * One HTTP request: its url, method, body and content type.
 */
public final class HttpRequest {
    private String url;
    private String method;
    private byte[] body;
    private String contentType;

    /** contentType null sends a body as application/octet-stream. */
    public HttpRequest(String url, String method, byte[] body, String contentType) {
        this.url = url;
        this.method = method;
        this.body = body;
        // Without a content type, a body is sent as application/octet-stream.
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
    }

    /** The url the request goes to (for a link of a page, the link). */
    public String getUrl() {
        return this.url;
    }

    /**
     * "GET" or "POST", as HttpClient builds its requests.
     */
    String getMethod() {
        return this.method;
    }

    byte[] getBody() {
        return this.body;
    }

    String getContentType() {
        return this.contentType;
    }
}
