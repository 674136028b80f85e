package com.welvitro.virtserverjenkinsplugin;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.DataBoundSetter;

/**
 * The plug-in's global configuration: the VirtServers that jobs can choose from. There is one
 * configuration, reached through get().
 */
public class VirtServerPluginConfiguration {

    private static final VirtServerPluginConfiguration INSTANCE = new VirtServerPluginConfiguration();

    private List<VirtServerItem> virtServerItemList = new ArrayList<VirtServerItem>();

    public static VirtServerPluginConfiguration get() {
        return INSTANCE;
    }

    public List<VirtServerItem> getVirtServerItemList() {
        return virtServerItemList;
    }

    /**
     * Replaces the configured servers, as Jenkins does when the global configuration form is
     * saved. A form without servers may bind null, which leaves the list empty.
     *
     * @param virtServerItemList the servers from the form
     */
    @DataBoundSetter
    public void setVirtServerItemList(List<VirtServerItem> virtServerItemList) {
        this.virtServerItemList = (virtServerItemList == null)
                ? new ArrayList<VirtServerItem>() : new ArrayList<VirtServerItem>(virtServerItemList);
    }

    /**
     * @param name the name of a configured server
     * @return the first server with exactly that name, or null when none has it
     */
    public VirtServerItem getVirtItemByName(String name) {
        for (VirtServerItem item : virtServerItemList) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
