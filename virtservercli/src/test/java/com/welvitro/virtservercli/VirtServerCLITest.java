/*
 * Runs the CLI end to end. Before each test a server is started with VirtServerStub.start(0) and
 * its port forms the address; cli then launches a fresh JVM and collects its exit code, standard
 * output and error. expect asserts the code and that the combined output contains a text; expectOn
 * appends -s and the address and reduces the expected code to its low byte. All runs of one test
 * share its temporary home folder, so the token stored by login and the remembered server carry
 * from run to run. The tests expect each fresh server to number deployments from 1.
 */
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
    /**
     * TemporaryFolder gives each test a new folder, removed afterwards, so properties saved in one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private HttpServer server;
    private String address;
    /**
     * Text fed to the CLI's standard input; empty unless a test sets it before calling cli.
     */
    private String input = "";

    /**
     * The outcome of one CLI process: its exit status and its full standard output and error text.
     */
    private static class Run {
        int code;
        String out;
        String err;
    }

    @Before
    public void startServer() throws Exception {
        server = VirtServerStub.start(0);
        // The actual port is read back from the running server, so the address matches whatever
        // port it bound.
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private Run cli(String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, and -Duser.home moves
        // PropertyTools' .virtservercli.properties into the test's folder.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home.getRoot(), VirtServerCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = new File(home.getRoot(), "out.txt");
        File err = new File(home.getRoot(), "err.txt");
        File in = new File(home.getRoot(), "in.txt");
        // The input file is rewritten before every run, so each run sees the input most recently
        // assigned.
        Files.writeString(in.toPath(), input, StandardCharsets.UTF_8);
        // Output and error go to files instead of pipes, so the process cannot block on a full
        // pipe while waitFor waits.
        Process process = new ProcessBuilder(command).redirectInput(in).redirectOutput(out).redirectError(err).start();
        Run run = new Run();
        run.code = process.waitFor();
        // The files are read only after the process exited, when it has written everything.
        run.out = Files.readString(out.toPath(), StandardCharsets.UTF_8);
        run.err = Files.readString(err.toPath(), StandardCharsets.UTF_8);
        return run;
    }

    private Run expect(int code, String output, String... args) throws Exception {
        Run run = cli(args);
        // The combined output is the assertion message, so a failure shows what the CLI printed.
        assertEquals(run.out + run.err, code, run.code);
        // An empty expected text always matches, so expect(0, "", ...) checks only the exit code.
        assertTrue(run.out + run.err, (run.out + run.err).contains(output));
        return run;
    }

    private void login() throws Exception {
        // -u and -pw avoid any prompt; the token is stored in the test's home folder for the runs
        // that follow.
        expect(0, "", "-login", "-u", "admin", "-pw", "Admin123", "-s", address);
    }

    private static String project(String name) {
        // Resolves a test resource on the class path to a file path the CLI process can open.
        return new File(VirtServerCLITest.class.getResource("/" + name).getFile()).getPath();
    }

    /** Deploys a virt of the test project and returns its deployment ID. */
    private String deploy(String virt, String... options) throws Exception {
        // Builds "-d <project> -n <virt>" plus the extra options; expectOn adds -s.
        List<String> args = new ArrayList<>(Arrays.asList("-d", project("shop-project.xml"), "-n", virt));
        args.addAll(Arrays.asList(options));
        Run run = expectOn(0, "Virt " + virt + " successfully", args.toArray(new String[0]));
        // "Deployment ID: " is 15 characters, so the ID is what follows it: from "...\nDeployment
        // ID: 3\n" this yields "3" after trim, provided the ID is the last thing printed.
        return run.out.substring(run.out.indexOf("Deployment ID: ") + 15).trim();
    }

    private String[] withServer(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("-s", address));
        return all.toArray(new String[0]);
    }

    /** Runs the CLI with -s, expecting the exit code, which the process sees as its low byte. */
    private Run expectOn(int code, String output, String... args) throws Exception {
        // For example, expecting -1 checks for 255, 1442 for 162 and 6665 for 9.
        return expect(code & 0xFF, output, withServer(args));
    }

    @Test
    public void loginAndLogout() throws Exception {
        login();
        expectOn(0, "", "-ls");
        expectOn(0, "", "-logout");
        // With the token gone, a second logout and a listing both fail with -1, seen as 255.
        expectOn(-1, "Please log in to perform the logout operation.", "-logout");
        expectOn(-1, "Cannot obtain the token from VirtServer.", "-ls");
        // without -u and -pw and with no console, the answers are read from standard input
        input = "admin\nAdmin123\n";
        // No -u or -pw, so the user name and password are read from the input set above.
        expectOn(0, "Enter the password:", "-login");
        expectOn(0, "", "-ls");
    }

    @Test
    public void failedLoginsLockTheAccount() throws Exception {
        // Runs four times, attempts 1 to 4, each warning about the lock; the fifth wrong attempt
        // below locks the account.
        for (int attempt = 1; attempt < 5; attempt++) {
            expectOn(67, "After 5 consecutive unsuccessful login attempts", "-login", "-u", "admin", "-pw", "wrong");
        }
        expectOn(66, "this account has been locked", "-login", "-u", "admin", "-pw", "wrong");
        // Once locked, even the right password is refused with the same code.
        expectOn(66, "this account has been locked", "-login", "-u", "admin", "-pw", "Admin123");
        // An unknown user gets 69, a different code from a wrong password's 67.
        expectOn(69, "The username or password is incorrect", "-login", "-u", "nobody", "-pw", "Admin123");
    }

    @Test
    public void helpAndUnknownOptions() throws Exception {
        expect(0, "--deploy", "-h");
        // These runs pass no -s, so the code is reduced here by hand: 667 becomes 155.
        expect(667 & 0xFF, "Unable to parse command line arguments", "--nosuchoption");
        expect(1, "No options specified", "extra");
    }

    @Test
    public void deployNewReplaceAndAutostart() throws Exception {
        login();
        Run run = expectOn(0, "Virt Orders successfully deployed on server.", "-d", project("shop-project.xml"), "-n", "Orders");
        // No port given, so the project's 8088 is used, and the first deployment gets ID 1.
        assertTrue(run.out.contains("Port: 8088\nDeployment ID: 1"));
        // Deploying the same virt again without replace is refused with 6.
        expectOn(6, "rerun with --replace", "-d", project("shop-project.xml"), "-n", "Orders");
        // Replacing keeps deployment ID 1 while the port changes to 8090.
        assertEquals("1", deploy("Orders", "-r", "-p", "8090"));
        run = expectOn(0, "Deployment ID: 2", "-d", project("shop-project.xml"), "-n", "Stock");
        // Stock has no port in the project and none was given, so no Port line is printed.
        assertTrue(run.out, !run.out.contains("Port:"));
        deploy("Basket", "-p", "9001", "-a", "true");
        // Basket was deployed with autostart, so the listing shows it running.
        expectOn(0, "Title: Basket, Running: true", "-ls");
    }

    @Test
    public void deployErrors() throws Exception {
        // Run before login and without -s, so the missing server flag is reported; 1337 becomes
        // 57.
        expect(1337 & 0xFF, "The needed flags are: -n and -s", "-d", project("shop-project.xml"), "-n", "Orders");
        login();
        expectOn(6665, "Specified project file not found: ", "-d", "absent.xml", "-n", "Orders");
        expectOn(6666, "Cannot parse provided project file", "-d", project("not-a-project.txt"), "-n", "Orders");
        expectOn(1234, "Virt 'Payments' not found", "-d", project("shop-project.xml"), "-n", "Payments");
        expectOn(668, "Encrypted projects are not supported in legacy mode",
                "-d", project("shop-project.xml"), "-n", "Orders", "-ppw", "secret", "--legacy");
        // Stock has no port, so it is deployed but cannot start
        expectOn(7, "Could not start virt: {\"message\":\"Invalid port specified\"}",
                "-d", project("shop-project.xml"), "-n", "Stock", "-a", "true");
        // Overwrites the stored properties with an unusable token, so the next deploy is answered
        // 401 and fails with VirtServerAuthException, expected as 9876.
        Files.writeString(new File(home.getRoot(), ".virtservercli.properties").toPath(), "token=expired\n");
        expectOn(9876, "The VirtServer refused the session", "-d", project("shop-project.xml"), "-n", "Orders");
    }

    @Test
    public void startStopAndDelete() throws Exception {
        login();
        String id = deploy("Orders");
        expectOn(0, "Virt successfully started", "-start", id);
        expectOn(0, "Running: true", "-ls");
        expectOn(0, "Virt successfully stopped", "-stop", id);
        expectOn(0, "Running: false", "-ls");
        expectOn(0, "Virt successfully removed", "-delete", id);
        // A second delete of the same ID reports it missing with 1442.
        expectOn(1442, "Deployment 1 not found", "-delete", id);
    }

    @Test
    public void startErrors() throws Exception {
        login();
        String orders = deploy("Orders");
        String basket = deploy("Basket");
        String stock = deploy("Stock");
        expectOn(0, "Virt successfully started", "-start", orders);
        expectOn(1442, "The Virt is already running", "-start", orders);
        // Basket clashes with Orders on port 8088 (the message in startAndStopWithTag names it),
        // so it cannot start while Orders runs; Stock has no port and fails with 5.
        expectOn(4, "The port specified is in use by another Virt or process\n"
                + "Change the port assigned on either this or another Virt\nDeploymentID: " + basket, "-start", basket);
        expectOn(5, "The port specified is invalid", "-start", stock);
    }

    @Test
    public void updatePortAndAutostart() throws Exception {
        login();
        String stock = deploy("Stock");
        // An update with neither -a nor -p is refused.
        expectOn(1339, "The needed flags are -a and/or -p and -s", "-update", stock);
        // Port 9100 gives the portless Stock a port, so the start that follows succeeds.
        expectOn(0, "Virt successfully updated", "-update", stock, "-p", "9100", "-a", "true");
        expectOn(0, "Virt successfully started", "-start", stock);
        // The audit log records the update under the deployment ID.
        expectOn(0, "update " + stock, "-audit");
    }

    @Test
    public void tags() throws Exception {
        login();
        String id = deploy("Orders");
        expectOn(0, "Tag [smoke] created successfully", "-ct", "smoke");
        // Creating an existing tag again fails with 1442.
        expectOn(1442, "already exists", "-ct", "smoke");
        expectOn(0, "Virt successfully updated", "-at", id, "smoke");
        expectOn(0, "Tags: [smoke]", "-ls");
        // Renaming the tag also renames it on the deployment that carries it.
        expectOn(0, "Tag [smoke] update to [nightly] successfully", "-ut", "smoke", "nightly");
        expectOn(0, "Tags: [nightly]", "-ls");
        expectOn(0, "Virt successfully updated", "-uat", id, "nightly");
        // After unassigning, the listing shows an empty tag list.
        expectOn(0, "Tags: []", "-ls");
        expectOn(1442, "is not assigned", "-uat", id, "nightly");
        expectOn(0, "Tag [nightly] deleted successfully", "-dt", "nightly");
        // Once the tag is deleted, assigning it fails as not found.
        expectOn(1442, "Tag 'nightly' not found", "-at", id, "nightly");
    }

    @Test
    public void startAndStopWithTag() throws Exception {
        login();
        String orders = deploy("Orders");
        String basket = deploy("Basket");
        // Stock gets its own port but no tag, so the tag commands leave it stopped, as the final
        // listing checks.
        deploy("Stock", "-p", "9200");
        expectOn(0, "", "-ct", "shop");
        expectOn(0, "", "-at", orders, "shop");
        expectOn(0, "", "-at", basket, "shop");
        // Tag names match case-sensitively: "Shop" finds nothing, yet the run exits 0.
        expectOn(0, "There is no Virtual API with tag 'Shop'", "-startwt", "Shop");
        // Of the two tagged virts only Orders starts; Basket's port clash goes to standard error
        // while the run still exits 0.
        Run run = expectOn(0, "1 Virtual API successfully started.", "-startwt", "shop");
        assertTrue(run.err, run.err.contains("'Basket' with deploymentId '" + basket
                + "' cannot be started: Port 8088 is used by the Virt 'Orders'. Please choose another port."));
        expectOn(0, "Virtual API 'Orders' with deploymentID " + orders + " was already running.", "-startwt", "shop");
        // Only Orders is stopped; Basket, never started, is reported as already stopped.
        run = expectOn(0, "1 Virtual API successfully stopped.", "-stopwt", "shop");
        assertTrue(run.out, run.out.contains("'Basket' with deploymentID " + basket + " was already stopped."));
        expectOn(0, "Title: Stock, Running: false", "-ls");
    }

    @Test
    public void auditLog() throws Exception {
        login();
        deploy("Orders");
        // The audit log lists the deploy with user, client, deployment ID and virt name, and also
        // the earlier login.
        Run run = expectOn(0, "admin CLI deploy 1 'Orders'", "-audit");
        assertTrue(run.out, run.out.contains("admin CLI login"));
        // Legacy mode cannot read the audit log.
        expectOn(668, "Audit log extraction cannot be run in legacy mode", "-audit", "--legacy");
    }

    @Test
    public void users() throws Exception {
        login();
        expectOn(-2, "The needed flags are -s, -nu, -npw", "-adduser", "-nu", "alice");
        // The password rule rejects "secret", while "Secret1" on the next line is accepted.
        expectOn(400, "The password must be at least 6 characters long", "-adduser", "-nu", "alice", "-npw", "secret");
        expectOn(0, "", "-adduser", "-nu", "alice", "-npw", "Secret1");
        expectOn(0, "\"login\": \"alice\",\n    \"admin\": false", "-enumerateusers");
        // Role values are case-sensitive: "Admin" is refused and "admin" accepted.
        expectOn(-3, "The user role argument value is invalid", "-edituser", "-eu", "alice", "-er", "Admin");
        expectOn(0, "", "-edituser", "-eu", "alice", "-er", "admin");
        expectOn(0, "\"login\": \"alice\",\n    \"admin\": true", "-enumerateusers");
        expectOn(0, "", "-deleteuser", "-du", "alice");
        // Deleting the same user again reports it missing with 404.
        expectOn(404, "User 'alice' not found", "-deleteuser", "-du", "alice");
    }

    @Test
    public void serverName() throws Exception {
        login();
        expectOn(0, "\"friendlyName\": \"VirtServer\"", "-getservername");
        // A name with a space is accepted and read back by the next call.
        expectOn(0, "", "-setservername", "Team server");
        Run run = expectOn(0, "\"friendlyName\": \"Team server\"", "-getservername");
        assertTrue(run.out, run.out.contains("\"uniqueName\": \""));
        // a proxy's plain-text error page is reported as it came
        server.createContext("/api/v3/info", exchange -> {
            byte[] page = "502 Bad Gateway".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        expectOn(1442, "Error during VirtServer communication:\n502 Bad Gateway", "-getservername");
    }

    @Test
    public void laterRunsUseTheRememberedServer() throws Exception {
        // The deprecated -u and -pw on another operation still log in, and the -s of this run is
        // remembered.
        expectOn(0, "The usage of the -u and -pw parameters with this operation has been deprecated",
                "-ls", "-u", "admin", "-pw", "Admin123");
        deploy("Orders");
        // Without -s the remembered address is used and announced before the listing.
        expect(0, "The most recent value of the parameter will be used: '-s " + address + "'\nDeployment ID: 1", "-ls");
        server.stop(0);
        // With the server stopped, the connection error is reported; 1442 becomes 162.
        expect(1442 & 0xFF, "Error during VirtServer communication: java.net.ConnectException", "-ls");
    }
}
