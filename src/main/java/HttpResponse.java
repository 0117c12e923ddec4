/**
 * The reply to an HTTP request: its content type and body.
 */
public final class HttpResponse {
    private String contentType;
    private byte[] body;

    public HttpResponse(String contentType, byte[] body) {
        // The content type comes from the connection's type in HttpClient.execute, which can be
        // null when the server sends none.
        this.contentType = contentType;
        this.body = body;
    }

    public byte[] getBody() {
        return this.body;
    }

    public String getContentType() {
        return this.contentType;
    }
}
