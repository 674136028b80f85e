/*
 * Handles "deleteuser": it requires -s and -du, then posts to /users/delete with the login passed
 * as a "login" query parameter and no body, while executeRequest turns server error messages into
 * UniversalExitException.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Pair;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class DeleteUserCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "deleteuser";
    }

    private void deleteUser(VirtServerApi virtServerApi, String userName) throws ApiException, UniversalExitException {
        List<Pair> queryParams = new ArrayList<>();
        // The login travels in the query string rather than a request body, which is why the
        // five-argument executeRequest is used with a null body object.
        queryParams.add(new Pair("login", userName));
        executeRequest(virtServerApi, "/users/delete", "POST", queryParams, null);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {
        if (!CommandLineTools.hasServerArgument(commandLine) || !commandLine.hasOption("du")) {
            throw new UniversalExitException(NOT_ALL_NEEDED_PARAMETERS_CODE,
                    "Not all the flags needed to delete the user are present. The needed flags are -s, -du", true);
        }
        String username = commandLine.getOptionValue("du");
        deleteUser(virtServerApi, username);
    }
}
