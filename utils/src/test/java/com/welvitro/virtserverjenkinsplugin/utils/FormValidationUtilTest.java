/*
 * Checks each FormValidationUtil check for its OK cases and for the exact error text of each
 * failing case, through two helpers that compare the kind and the message. The server checks read
 * the static configuration singleton, so each test that uses it sets the server list it needs
 * first rather than relying on what another test left there.
 */
package com.welvitro.virtserverjenkinsplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.virtserverjenkinsplugin.VirtServerItem;
import com.welvitro.virtserverjenkinsplugin.VirtServerPluginConfiguration;

import hudson.util.FormValidation;

import java.util.Collections;

import org.junit.Test;

public class FormValidationUtilTest {

    private static final String PORT_ERROR = "The port number should be an integer from 1 to 65535";

    private static void assertOk(FormValidation validation) {
        // The returned message is passed as the assertion text, so an unexpected error shows its
        // own message when this fails.
        assertEquals(validation.getMessage(), FormValidation.Kind.OK, validation.kind);
    }

    private static void assertError(String message, FormValidation validation) {
        assertEquals(FormValidation.Kind.ERROR, validation.kind);
        assertEquals(message, validation.getMessage());
    }

    @Test
    public void acceptsValidFields() {
        assertOk(FormValidationUtil.validatePort("8080"));
        assertOk(FormValidationUtil.validateNonEmptyField("x"));
        assertOk(FormValidationUtil.validateEndpointField("vs1.example.com:8080"));
    }

    @Test
    public void portMustBeNumberFrom1To65535UnlessBlank() {
        // 0 and 65536 lie just outside the accepted range, and 65535 is its top.
        assertError(PORT_ERROR, FormValidationUtil.validatePort("0"));
        assertError(PORT_ERROR, FormValidationUtil.validatePort("65536"));
        assertError(PORT_ERROR, FormValidationUtil.validatePort("80a"));
        assertOk(FormValidationUtil.validatePort("65535"));
        // A blank port is accepted, while a blank value given to validateNonEmptyField is an
        // error.
        assertOk(FormValidationUtil.validatePort(""));
        assertError("Please specify a value.", FormValidationUtil.validateNonEmptyField(""));
    }

    @Test
    public void endpointErrors() {
        // The scheme is written in capitals here, so the test expects it to be rejected whatever
        // its case.
        assertError("Please ignore the scheme, only provide host name or IP followed by a port number, "
                + "e.g. \"host:port\"", FormValidationUtil.validateEndpointField("HTTPS://vs1:8080"));
        assertError("Please specify port number, e.g. \"host:port\"", FormValidationUtil.validateEndpointField("vs1"));
        assertError("Missing host name or IP.", FormValidationUtil.validateEndpointField(":8080"));
        // A space in the host is rejected, but only the start of the message is fixed by this
        // test.
        FormValidation badUri = FormValidationUtil.validateEndpointField("vs 1:8080");
        assertEquals(FormValidation.Kind.ERROR, badUri.kind);
        assertTrue(badUri.getMessage(), badUri.getMessage().startsWith("Illegal character"));
        assertError("Please specify a host name or IP followed by a port number, e.g. \"host:port\"",
                FormValidationUtil.validateEndpointField(""));
    }

    @Test
    public void acceptsConfiguredServer() {
        VirtServerPluginConfiguration.get().setVirtServerItemList(
                Collections.singletonList(new VirtServerItem("vs1", "vs1:8080")));
        assertOk(FormValidationUtil.validateVirtServerExistence("vs1"));
    }

    @Test
    public void serverCheckErrors() {
        // The setter turns null into an empty list, so no server is configured and any name gives
        // the configuration error, while a blank name is still accepted.
        VirtServerPluginConfiguration.get().setVirtServerItemList(null);
        assertError("No VirtServer configuration found in global settings.",
                FormValidationUtil.validateVirtServerExistence("vs1"));
        assertOk(FormValidationUtil.validateVirtServerExistence(""));
        VirtServerPluginConfiguration.get().setVirtServerItemList(
                Collections.singletonList(new VirtServerItem("vs1", "vs1:8080")));
        // This name is expected to count as no selection at all, not as an unknown server.
        assertError("No VirtServer selected.", FormValidationUtil.validateVirtServerExistence("NOVIRTSERVERSELECTED"));
        // Names are expected to match exactly, so "VS1" does not find the configured "vs1".
        assertError("No VirtServer with a name 'VS1' found, in global settings.",
                FormValidationUtil.validateVirtServerExistence("VS1"));
    }
}
