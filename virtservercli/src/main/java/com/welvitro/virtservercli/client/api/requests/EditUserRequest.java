package com.welvitro.virtservercli.client.api.requests;

/**
 * Gson leaves out null fields, so a value that is not set is not sent and the server keeps it.
 */
public class EditUserRequest {
    private final String login;
    private String password;
    private Boolean admin;

    public EditUserRequest(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
