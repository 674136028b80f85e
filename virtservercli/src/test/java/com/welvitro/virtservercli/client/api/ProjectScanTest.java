/*
 * Tests how VirtServerApi.findVirtPort scans project XML bytes loaded from the test classpath. It
 * returns 8088 for the mock service "Orders", null for "Stock", and throws VirtNotFoundException
 * for a name that belongs to another element. TagsSummary equality is also checked.
 */
package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.VirtNotFoundException;
import com.welvitro.virtservercli.gson.TagsSummary;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProjectScanTest {

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = ProjectScanTest.class.getResourceAsStream("/" + name)) {
            // A missing resource gives a null stream, so the test stops with NullPointerException
            // rather than an assertion message.
            return in.readAllBytes();
        }
    }

    @Test
    public void findsTheNamedMockServiceAndItsPort() throws Exception {
        byte[] project = resource("shop-project.xml");
        assertEquals(Integer.valueOf(8088), VirtServerApi.findVirtPort(project, "Orders", "shop"));
        assertNull(VirtServerApi.findVirtPort(project, "Stock", "shop"));
    }

    @Test
    public void refusesAVirtThatIsNoMockService() throws Exception {
        try {
            // the project has a test suite of that name, which is no virt
            VirtServerApi.findVirtPort(resource("shop-project.xml"), "Payments", "shop");
            // This is reached only if no exception is thrown, which marks the test failed.
            fail();
        } catch (VirtNotFoundException e) {
            assertEquals("Virt 'Payments' not found in project file shop", e.getMessage());
        }
    }

    @Test
    public void tagsMatchByName() {
        List<TagsSummary> tags = List.of(new TagsSummary("smoke"), new TagsSummary("nightly"));
        assertTrue(tags.contains(new TagsSummary("nightly")));
        // "Nightly" differs from "nightly" only in case, so this shows that TagsSummary names
        // compare case-sensitively.
        assertFalse(tags.contains(new TagsSummary("Nightly")));
    }
}
