package com.welvitro.virtservercli;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.virtserver.stub.VirtServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the CLI as a user does, in its own JVM with its own home folder, against the VirtServer
 * replacement started on a free loopback port for each test.
 */
public class VirtServerCLITest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private HttpServer server;
    private String address;

    private static class Run {
        int code;
        String out;
        String err;
    }

    @Before
    public void startServer() throws Exception {
        server = VirtServerStub.start(0);
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Run cli(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home.getRoot(), VirtServerCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(home.getRoot(), "out.txt");
        File err = new File(home.getRoot(), "err.txt");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        Run run = new Run();
        run.code = process.waitFor();
        run.out = Files.readString(out.toPath(), StandardCharsets.UTF_8);
        run.err = Files.readString(err.toPath(), StandardCharsets.UTF_8);
        return run;
    }

    private Run expect(int code, String output, String... args) throws Exception {
        Run run = cli(args);
        assertEquals(run.out + run.err, code, run.code);
        assertTrue(run.out + run.err, (run.out + run.err).contains(output));
        return run;
    }

    private void login() throws Exception {
        expect(0, "", "-login", "-u", "admin", "-pw", "Admin123", "-s", address);
    }

    private static String project(String name) {
        return new File(VirtServerCLITest.class.getResource("/" + name).getFile()).getPath();
    }

    /** Deploys a virt of the test project and returns its deployment ID. */
    private String deploy(String virt, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-d", project("shop-project.xml"), "-n", virt, "-s", address));
        args.addAll(Arrays.asList(options));
        Run run = expect(0, "Virt " + virt + " successfully", args.toArray(new String[0]));
        return run.out.substring(run.out.indexOf("Deployment ID: ") + 15).trim();
    }

    @Test
    public void loginAndLogout() throws Exception {
        login();
        expect(0, "", "-ls", "-s", address);
        expect(0, "", "-logout", "-s", address);
        expect(255, "Please log in to perform the logout operation.", "-logout", "-s", address);
        expect(255, "Cannot obtain the token from VirtServer.", "-ls", "-s", address);
    }
}
