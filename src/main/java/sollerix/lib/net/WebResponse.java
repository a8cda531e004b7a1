package sollerix.lib.net;

/**
 * The outcome of one request: OK with the body of an HTTP 200 answer, Failed for any other
 * answer, NoConnection when the server could not be reached.
 */
public class WebResponse {

    public enum StatusCodeType {
        OK,
        Failed,
        NoConnection
    }

    private final StatusCodeType statusCode;
    private final String content;

    public WebResponse(StatusCodeType statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public StatusCodeType getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
