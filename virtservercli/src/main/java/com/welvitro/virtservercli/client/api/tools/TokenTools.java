package com.welvitro.virtservercli.client.api.tools;

import com.welvitro.virtservercli.common.tools.PropertyTools;

/**
 * Keeps the session token between runs, so a login serves the commands that follow it.
 */
public class TokenTools {
    private static final String TOKEN = "token";

    /**
     * The stored session token, or null when there is none.
     */
    public static String readToken() {
        return PropertyTools.getInstance().getProperty(TOKEN);
    }

    public static void saveToken(String token) {
        PropertyTools.getInstance().setProperty(TOKEN, token);
    }

    public static void removeToken() {
        PropertyTools.getInstance().removeProperty(TOKEN);
    }
}
