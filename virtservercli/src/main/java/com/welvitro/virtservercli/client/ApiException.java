package com.welvitro.virtservercli.client;

/**
 * A failed request: either the server answered with a status outside 2xx, whose code and body
 * are kept, or the request never got an answer, in which case the code is 0 and the body null.
 */
public class ApiException extends Exception {
    private int code = 0;
    private String responseBody = null;

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    /**
     * The HTTP status code, or 0 when no answer came.
     */
    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
