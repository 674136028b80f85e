package com.welvitro.virtservercli.client.api.responses;

/**
 * One entry of the server's user listing.
 */
public class UserInformationResponse {
    private String login;
    private boolean admin;
}
