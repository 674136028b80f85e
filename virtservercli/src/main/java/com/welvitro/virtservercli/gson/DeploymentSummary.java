package com.welvitro.virtservercli.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the server's deployment listing, read by Gson.
 */
public class DeploymentSummary {
    public String deploymentID;
    public VirtItem virtItem;

    public static class VirtItem {
        public String title;
        public boolean running;
        public List<TagsSummary> tags = new ArrayList<>();
    }
}
