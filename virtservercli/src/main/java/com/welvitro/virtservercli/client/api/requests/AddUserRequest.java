/*
 * Holds a new user's login and password; Gson writes private fields directly when it serializes a
 * body, so no getters are needed.
 */
package com.welvitro.virtservercli.client.api.requests;

public class AddUserRequest {
    private final String login;
    private final String password;

    public AddUserRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
