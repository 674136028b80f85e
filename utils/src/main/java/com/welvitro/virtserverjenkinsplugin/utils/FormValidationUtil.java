package com.welvitro.virtserverjenkinsplugin.utils;

import com.welvitro.virtserverjenkinsplugin.VirtServerPluginConfiguration;

import hudson.util.FormValidation;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.QueryParameter;

public class FormValidationUtil {

    /**
     * This method validates Jenkins form field containing port number value
     *
     * @param port String - Port number
     * @return Jenkins FormValidation instance containing validation result
     */
    public static FormValidation validatePort(@QueryParameter String port) {
        // Blank is accepted here, unlike the endpoint field.
        if (StringUtils.isEmpty(port)) {
            // a blank port is accepted
            return FormValidation.ok();
        }
        try {
            // Non-numeric text, surrounding spaces and values beyond int range all throw, and they
            // get the same message as an out-of-range number.
            Integer portValue = Integer.valueOf(port);
            // Port 0 is excluded, and 65535 is the highest 16-bit port.
            if (portValue < 1 || portValue > 65535) {
                return FormValidation.error("The port number should be an integer from 1 to 65535");
            }
        } catch (NumberFormatException exception) {
            return FormValidation.error("The port number should be an integer from 1 to 65535");
        }
        return FormValidation.ok();
    }

    /**
     * This method validates Jenkins form field.
     *
     * @param field String - Some string value
     * @return Jenkins FormValidation instance containing validation result
     */
    public static FormValidation validateNonEmptyField(@QueryParameter String field) {
        if (StringUtils.isNotEmpty(field)) {
            return FormValidation.ok();
        }
        return FormValidation.error("Please specify a value.");
    }

    /**
     * This method validates Jenkins form field containing value of virt-server name
     *
     * @param field String - Name of virt-server field
     * @return Jenkins FormValidation instance containing validation result
     */
    public static FormValidation validateVirtServerExistence(@QueryParameter String field) {
        // An empty selection passes. The checks below run in order, so a missing global
        // configuration is reported before the placeholder or an unknown name.
        if (StringUtils.isNotEmpty(field)) {
            if (VirtServerPluginConfiguration.get().getVirtServerItemList().isEmpty()) {
                return FormValidation.error("No VirtServer configuration found in global settings.");
            }
            // This placeholder value is rejected in any letter case, and it is never looked up as
            // a server name.
            if (field.equalsIgnoreCase("noVirtServerSelected")) {
                return FormValidation.error("No VirtServer selected.");
            }
            if (VirtServerPluginConfiguration.get().getVirtItemByName(field) == null) {
                return FormValidation.error("No VirtServer with a name '" + field + "' found, in global settings.");
            }
        }
        return FormValidation.ok();
    }

    /**
     * This method validates Jenkins form field containing value of endpoint field (host:port)
     *
     * @param field String - Value of field (host:port)
     * @return Jenkins FormValidation instance containing validation result
     */
    public static FormValidation validateEndpointField(@QueryParameter String field) {
        if (StringUtils.isNotEmpty(field)) {
            if (field.toLowerCase().matches("https?://.*")) {
                return FormValidation.error("Please ignore the scheme, only provide host name or IP followed by a "
                        + "port number, e.g. \"host:port\"");
            }
            if (!field.contains(":")) {
                return FormValidation.error("Please specify port number, e.g. \"host:port\"");
            }
            // A colon at index 0, as in ":8080", means no host was given.
            if (field.indexOf(":") < 1) {
                return FormValidation.error("Missing host name or IP.");
            }
            // check validity of URL
            try {
                // Built only to check syntax. The URI is discarded, and the parser's message
                // becomes the error text.
                URI.create("https://" + field + "/api/v1.1");
            } catch (Exception e) {
                return FormValidation.error(e.getMessage());
            }
            return FormValidation.ok();
        }
        // Unlike the other fields, an empty endpoint is an error.
        return FormValidation.error("Please specify a host name or IP followed by a port number, e.g. \"host:port\"");
    }
}
