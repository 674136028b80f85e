/*
 * Prints one line per deployment summary, joining each virt's tag names into a bracketed list
 * after its ID, title and running state.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.gson.DeploymentSummary;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints the deployed virts, one line each.
 */
public class DeploymentListingPrinter {
    public static void printListing(List<DeploymentSummary> deploymentSummaries) {
        for (DeploymentSummary deploymentSummary : deploymentSummaries) {
            // Names are joined with ", " in list order; a listing entry without a tags key keeps
            // the empty list DeploymentSummary starts with and prints as "Tags: []".
            String tags = deploymentSummary.virtItem.tags.stream()
                    .map(tag -> tag.name)
                    .collect(Collectors.joining(", "));
            // Example: "Deployment ID: 1, Title: Orders, Running: true, Tags: [smoke]".
            System.out.println("Deployment ID: " + deploymentSummary.deploymentID
                    + ", Title: " + deploymentSummary.virtItem.title
                    + ", Running: " + deploymentSummary.virtItem.running
                    + ", Tags: [" + tags + "]");
        }
    }
}
