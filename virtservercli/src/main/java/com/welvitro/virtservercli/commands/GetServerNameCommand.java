/*
 * Handles "getservername": after checking -s, it GETs /info/servername, reads the JSON into the
 * nested ServerNameResponse holder, and prints it back as indented JSON.
 */
package com.welvitro.virtservercli.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class GetServerNameCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "getservername";
    }
    
    private String getServerName(VirtServerApi virtServerApi)
            throws ApiException, UniversalExitException {
        ApiResponse<String> response = executeRequest(virtServerApi, "/info/servername", "GET", null);
        // Round-tripping through ServerNameResponse keeps only uniqueName and friendlyName; a
        // reply of {"uniqueName":"a","friendlyName":"b","x":1} prints without x. A field missing
        // from the reply is left out of the output as well, because a default Gson does not write
        // nulls.
        ServerNameResponse serverNameResponse = new Gson().fromJson(response.getData(), ServerNameResponse.class);
        return new GsonBuilder().setPrettyPrinting().create().toJson(serverNameResponse);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {

        if (!CommandLineTools.hasServerArgument(commandLine)) {
            throw new UniversalExitException(NOT_ALL_NEEDED_PARAMETERS_CODE,
                    ABSENT_HOST_ARGUMENT_MESSAGE, true);
        }

        String result = getServerName(virtServerApi);
        CommonTools.printMessage(result);
    }

    /**
     * Mirrors the reply's JSON object. Gson fills the fields by name, so renaming a field changes
     * which JSON key it reads and writes.
     */
    class ServerNameResponse {
        private String uniqueName;
        private String friendlyName;

        public String getUniqueName() {
            return uniqueName;
        }

        public void setUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public void setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
        }
    }
    
}
