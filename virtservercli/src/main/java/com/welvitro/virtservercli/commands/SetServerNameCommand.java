/*
 * Handles "setservername": after checking -s, it takes the new name from the setservername
 * option's own value. It wraps that name in SetServerNameRequest and posts it to /info/servername,
 * the same path that GetServerNameCommand reads with GET.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.tools.CommandLineTools;

import org.apache.commons.cli.CommandLine;

public class SetServerNameCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "setservername";
    }

    private void setServerName(VirtServerApi virtServerApi, String newServerName)
            throws ApiException, UniversalExitException {
        SetServerNameRequest setServerNameRequest = new SetServerNameRequest(newServerName);
        executeRequest(virtServerApi, "/info/servername", "POST", setServerNameRequest);
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {
        if (!CommandLineTools.hasServerArgument(commandLine)) {
            throw new UniversalExitException(NOT_ALL_NEEDED_PARAMETERS_CODE,
                    ABSENT_HOST_ARGUMENT_MESSAGE, true);
        }
        // The option that selects this command also carries its argument; an option value of lab1
        // puts friendlyName lab1 into the request.
        String newServerName = commandLine.getOptionValue("setservername");
        setServerName(virtServerApi, newServerName);
    }

    /**
     * Body object for the POST, holding only the new friendly name under the same field name that
     * GetServerNameCommand reads back.
     */
    public class SetServerNameRequest {
        private String friendlyName;

        public SetServerNameRequest(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public void setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
        }
    }

}
