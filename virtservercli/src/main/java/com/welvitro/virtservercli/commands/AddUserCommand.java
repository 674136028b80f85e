/*
 * Handles the "adduser" option. It first checks that the server, -nu and -npw flags are present.
 * It then wraps the new login and password in an AddUserRequest and posts it to /users/add through
 * the shared executeRequest helper, which turns a server error message into a
 * UniversalExitException.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.requests.AddUserRequest;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;

import org.apache.commons.cli.CommandLine;

public class AddUserCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "adduser";
    }

    private void addUser(VirtServerApi virtServerApi, String userName, String password)
            throws ApiException, UniversalExitException {
        AddUserRequest addUserRequest = new AddUserRequest(userName, password);
        executeRequest(virtServerApi, "/users/add", "POST", addUserRequest);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {
        // All three flags are required, and any one missing stops the command with code -2 before
        // a request is built, so no partial user is sent.
        if (!CommandLineTools.hasServerArgument(commandLine) || !commandLine.hasOption("nu") || !commandLine.hasOption("npw")) {
            throw new UniversalExitException(NOT_ALL_NEEDED_PARAMETERS_CODE,
                    "Not all the flags needed to add a new user are present. The needed flags are -s, -nu, -npw", true);
        }
        String newUsername = commandLine.getOptionValue("nu");
        String newUserPassword = commandLine.getOptionValue("npw");
        addUser(virtServerApi, newUsername, newUserPassword);
    }

}
