/*
 * Handles "edituser": it needs -s and -eu plus at least one of -epw and -er. It builds an
 * EditUserRequest for the login, fills in only the fields that were given, and posts it to
 * /users/edit. An -er value other than "admin" or "user" stops the command with code -3 before any
 * request is made.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.requests.EditUserRequest;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class EditUserCommand extends BaseCliCommand {
    private final String ADMIN = "admin";
    private final String USER = "user";

    @Override
    public String getName() {
        return "edituser";
    }

    private void editUser(VirtServerApi virtServerApi, String userName, String newPassword, Boolean isAdmin)
            throws ApiException, UniversalExitException {
        EditUserRequest editUserRequest = new EditUserRequest(userName);
        // An absent or empty -epw value leaves the password unset in the request.
        if (StringUtils.isNotEmpty(newPassword)) {
            editUserRequest.setPassword(newPassword);
        }
        // Null means no -er flag was given, so the role field stays unset; a Boolean rather than a
        // boolean is what carries this third state.
        if (isAdmin != null) {
            editUserRequest.setAdmin(isAdmin);
        }
        executeRequest(virtServerApi, "/users/edit", "POST", editUserRequest);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {
        if (!CommandLineTools.hasServerArgument(commandLine) || !commandLine.hasOption("eu") ||
                (!commandLine.hasOption("epw") && !commandLine.hasOption("er"))) {
            throw new UniversalExitException(NOT_ALL_NEEDED_PARAMETERS_CODE,
                    "Not all the flags needed to edit the user are present. The needed flags are -s, -eu, -epw/-er", true);
        }
        String login = commandLine.getOptionValue("eu");
        String newPassword = null;
        if (commandLine.hasOption("epw")) {
            newPassword = commandLine.getOptionValue("epw");
        }
        Boolean isAdmin = null;
        if (commandLine.hasOption("er")) {
            if (!commandLine.getOptionValue("er").equals(ADMIN) && !commandLine.getOptionValue("er").equals(USER)) {
                throw new UniversalExitException(INVALID_PARAM,
                        "The user role argument value is invalid. Please, use correct value.", true);
            }
            // The role becomes a flag: "admin" gives true and "user" gives false, and the check
            // above has already ruled out any other value.
            isAdmin = commandLine.getOptionValue("er").equals(ADMIN);
        }
        editUser(virtServerApi, login, newPassword, isAdmin);
    }
}
