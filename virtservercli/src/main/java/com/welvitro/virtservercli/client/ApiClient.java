package com.welvitro.virtservercli.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the HTTP requests to the VirtServer. Paths are relative to the base path, and
 * every request carries the default headers.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    private final Map<String, String> defaultHeaderMap = new HashMap<String, String>();
    private String basePath;

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * A header sent with every later request; a second call with the same name replaces the value.
     */
    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaderMap.put(name, value);
        return this;
    }

    /**
     * Builds a request. The body object goes out as JSON. This client sends no forms and reports
     * no progress, and the session token travels as a default header, so formParams, authNames
     * and progressListener are not used; callers pass null, an empty array and null.
     */
    public Call buildCall(String path, String method, List<Pair> queryParams, Object body,
                          Map<String, String> headerParams, Map<String, Object> formParams,
                          String[] authNames, Object progressListener) throws ApiException {
        HttpUrl url = HttpUrl.parse(basePath + path);
        if (url == null) {
            throw new ApiException(new IllegalArgumentException("Invalid VirtServer address: " + basePath + path));
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (queryParams != null) {
            for (Pair pair : queryParams) {
                urlBuilder.addQueryParameter(pair.getName(), pair.getValue());
            }
        }
        RequestBody requestBody = null;
        if (body != null) {
            requestBody = RequestBody.create(JSON, gson.toJson(body));
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            // okhttp needs a body on these methods, so an empty one goes out
            requestBody = RequestBody.create(JSON, "");
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).method(method, requestBody);
        // a header of the call replaces a default header of the same name
        Map<String, String> headers = new HashMap<String, String>(defaultHeaderMap);
        if (headerParams != null) {
            headers.putAll(headerParams);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        return httpClient.newCall(requestBuilder.build());
    }

    /**
     * Runs the call and reads the answer as the given type: a String type gets the body text as
     * it is, null discards it, any other type is read from JSON.
     *
     * @throws ApiException with the status and body for an answer outside 2xx, or with the cause
     *                      when no answer came
     */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try {
            Response response = call.execute();
            String responseBody = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), responseBody);
            }
            if (returnType == null) {
                return new ApiResponse<T>(null);
            }
            if (returnType.equals(String.class)) {
                @SuppressWarnings("unchecked")
                T text = (T) responseBody;
                return new ApiResponse<T>(text);
            }
            T data = gson.fromJson(responseBody, returnType);
            return new ApiResponse<T>(data);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e);
        }
    }
}
