package com.welvitro.virtservercli.client;

/**
 * The successful answer to a request, read as T.
 */
public class ApiResponse<T> {
    private final T data;

    public ApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
