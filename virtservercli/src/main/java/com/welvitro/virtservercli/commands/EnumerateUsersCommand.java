/*
 * Handles "enumerateusers": after checking -s, it GETs /users/userslist and parses the body as an
 * array of UserInformationResponse. It then re-serialises the array as indented JSON, which
 * execute prints.
 */
package com.welvitro.virtservercli.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.responses.UserInformationResponse;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class EnumerateUsersCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "enumerateusers";
    }

    public String enumerateUsers(VirtServerApi virtServerApi)
            throws ApiException, UniversalExitException {
        ApiResponse<String> response = executeRequest(virtServerApi, "/users/userslist", "GET", null);
        // Parsing into typed objects and back means only fields known to UserInformationResponse
        // reach the output, since Gson skips unknown keys; an empty body parses to null, which
        // prints as "null".
        UserInformationResponse[] usersInformationArray = new Gson().fromJson(response.getData(), UserInformationResponse[].class);
        return new GsonBuilder().setPrettyPrinting().create().toJson(usersInformationArray);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {
        if (!CommandLineTools.hasServerArgument(commandLine)) {
            // A missing -s exits here with 1338, not the -2 used by the user-editing commands.
            throw new UniversalExitException(1338,
                    "Not all the flags needed to enumerate users are present. The needed flag is -s", true);
        }
        String result = enumerateUsers(virtServerApi);
        CommonTools.printMessage(result);
    }
}
