/*
 * Handles "ls": after checking -s, it asks the server API for the deployed virts and hands the
 * summaries to DeploymentListingPrinter for output. Unlike the other commands here, it calls a
 * typed VirtServerApi method instead of going through executeRequest.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.DeploymentListingPrinter;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.tools.CommandLineTools;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class EnumerateVirtsCommand extends BaseCliCommand {
    @Override
    public String getName() {
        return "ls";
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi)
            throws UniversalExitException, ApiException {

        if (!CommandLineTools.hasServerArgument(commandLine)) {
            throw new UniversalExitException(1338,
                    "Not all the flags needed for listing are present. The needed flag is -s", true);
        }

        List<DeploymentSummary> deploymentSummaries = virtServerApi.getDeployedVirts();
        DeploymentListingPrinter.printListing(deploymentSummaries);
    }
}
