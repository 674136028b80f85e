package com.welvitro.virtservercli.commands;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.Pair;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains common features for some CLI commands.
 */
public abstract class BaseCliCommand implements CliCommand {
    // Status codes
    public final static int SUCCESS_RESPONSE_CODE = 200;
    public final static int NOT_ALL_NEEDED_PARAMETERS_CODE = -2;
    public final static int INVALID_PARAM = -3;

    String ABSENT_HOST_ARGUMENT_MESSAGE =  "Not all the flags are present. The needed flag is -s 'hostname'";

    /**
     * Parses the ApiException and throws UniversalExitException.
     *
     * @param apiException ApiException to parse.
     * @throws ApiException rethrows the given exception if its response body has no error message.
     * @throws UniversalExitException throws this exception so that it will be handled and the messages will appear in nice format.
     */
    protected void handleApiException(ApiException apiException) throws ApiException, UniversalExitException {
        String responseBody = apiException.getResponseBody();
        // Gson returns null for a null or empty body, and a body that is not a JSON object, such
        // as a proxy's plain-text or HTML page, is left null too; both fall through to the rethrow below.
        ErrorResponse errorResponse = null;
        try {
            errorResponse = new Gson().fromJson(responseBody, ErrorResponse.class);
        } catch (JsonParseException notJson) {
            // the rethrown exception keeps the status and the body
        }
        if (errorResponse != null && errorResponse.getMessage() != null) {
            // The exit code is the status code carried by the exception, and the message is the
            // server's own text.
            throw new UniversalExitException(apiException.getCode(), errorResponse.getMessage(), false);
        } else {
            throw apiException;
        }
    }

    /**
     * Tries to execute request and handle possible ApiException thrown in this process.
     *
     * @param virtServerApi VirtServerApi for the CLI to work with the server.
     * @param path          path for request to call.
     * @param method        method type of request to call.
     * @param queryParams   queryParams of request to call.
     * @param bodyObject    bodyObject of request to call.
     * @return ApiResponse object that can be used to get response body, headers, etc.
     * @throws ApiException            If fail to serialize the request body object or the request fails without an error message
     * @throws UniversalExitException  throws this exception so that it will be handled and the messages will appear in nice format.
     */
    protected ApiResponse<String> executeRequest(VirtServerApi virtServerApi, String path, String method,
                                                 List<Pair> queryParams, Object bodyObject) throws ApiException, UniversalExitException {
        // Stays empty; the only extra header is added to the client's defaults below.
        Map<String, String> headerParams = new HashMap<String, String>();
        ApiClient apiClient = virtServerApi.getApiClient();
        // Set on the ApiClient taken from virtServerApi before the call is built, on every request
        // made through this method.
        apiClient.addDefaultHeader("Client", "CLI");
        // An empty array: this call names no authentication schemes.
        String[] authNames = new String[] {};
        Call call = apiClient.buildCall(path, method, queryParams, bodyObject, headerParams, null, authNames, null);
        ApiResponse<String> response = null;
        try {
            response = apiClient.execute(call, String.class);
        } catch (ApiException apiException) {
            // handleApiException always throws, so this catch never falls through to return a null
            // response.
            handleApiException(apiException);
        }
        return response;
    }

    /**
     * Tries to execute request and handle possible ApiException thrown in this process. Wrapper for {@link #executeRequest(VirtServerApi virtServerApi, String path, String method,
     * List queryParams, Object bodyObject) executeRequest}
     *  @param virtServerApi VirtServerApi for the CLI to work with the server.
     * @param path          path for request to call.
     * @param method        method type of request to call.
     * @param bodyObject    bodyObject of request to call.
     */
    protected ApiResponse<String> executeRequest(VirtServerApi virtServerApi, String path, String method, Object bodyObject)
            throws ApiException, UniversalExitException {
        // An empty list rather than null, so the full overload always receives a list of query
        // parameters.
        List<Pair> queryParams = new ArrayList<>();
        return executeRequest(virtServerApi, path, method, queryParams, bodyObject);
    }
}
