/*
 * Collects the options of one deploy through the nested Builder and exposes them read-only to
 * VirtServerApi.deploy, which takes the project file, virt name, port, autostart, replace flag and
 * password from it.
 */
package com.welvitro.virtservercli;

import java.io.File;

/**
 * What to deploy: a virt of a project file, with the options given on the command line. Null
 * values were not given.
 */
public class VirtDeployment {
    private File projectFile;
    private String virtName;
    /**
     * Primitive, so an unset replace is false and deploy sends false.
     */
    private boolean replace;
    /**
     * Boxed so that not given (null) differs from false; deploy starts the virt only when this is
     * exactly TRUE.
     */
    private Boolean autoStart;
    /**
     * When null, deploy falls back to the port the project file names for the virt, which may
     * itself be null.
     */
    private Integer port;
    private String projectPassword;

    public File getProjectFile() {
        return projectFile;
    }

    public String getVirtName() {
        return virtName;
    }

    public boolean isReplace() {
        return replace;
    }

    public Boolean getAutoStart() {
        return autoStart;
    }

    public Integer getPort() {
        return port;
    }

    public String getProjectPassword() {
        return projectPassword;
    }

    /**
     * Each setter writes straight into the one VirtDeployment held here, and build hands out that
     * same object, so setter calls made after build still change it.
     */
    public static class Builder {
        private final VirtDeployment virtDeployment = new VirtDeployment();

        public Builder withProjectFile(File projectFile) {
            virtDeployment.projectFile = projectFile;
            return this;
        }

        public Builder withVirtName(String virtName) {
            virtDeployment.virtName = virtName;
            return this;
        }

        public Builder replaceExisting(boolean replace) {
            virtDeployment.replace = replace;
            return this;
        }

        public Builder autoStart(Boolean autoStart) {
            virtDeployment.autoStart = autoStart;
            return this;
        }

        public Builder withPort(Integer port) {
            virtDeployment.port = port;
            return this;
        }

        public Builder withProjectPassword(String projectPassword) {
            virtDeployment.projectPassword = projectPassword;
            return this;
        }

        public VirtDeployment build() {
            return virtDeployment;
        }
    }
}
