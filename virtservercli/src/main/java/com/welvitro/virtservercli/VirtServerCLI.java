package com.welvitro.virtservercli;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.api.ApiVersion;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.responses.DeploymentResult;
import com.welvitro.virtservercli.client.api.tools.TokenTools;
import com.welvitro.virtservercli.client.model.Tag;
import com.welvitro.virtservercli.commands.CommandManager;
import com.welvitro.virtservercli.exceptions.UniversalExitException;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.TagsSummary;
import com.welvitro.virtservercli.options.VirtServerCLIOptions;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/*

    command line utility:
    syntax:
        -d project file to deploy
        -n virtual api name
        -p port to expose the generated api on
        -a auto start api on first server startup (this flag is a switch, no value needed)
        -ppw password for the project file
        -s path to server
        -u username
        -pw password
        -ut update a tag
        -r replace an existing deployment (this flag is a switch, no value needed)
        -start start a virtual api that has previously deployed but not started
        -stop stop a virtual api

 */

/**
 * Main class for handling arguments and parsing them.
 *
 */

public class VirtServerCLI {

    /**
     * Built once and shared by the parser in the constructor and by the usage text in callHelpAPI,
     * so both always describe the same flags.
     */
    private static Options options = VirtServerCLIOptions.initOptions();


    /**
     * All work happens in the constructor; the instance itself is not kept.
     */
    public static void main(String[] args) {
        new VirtServerCLI(args);
    }

    /**
     * The exit flag separates an explicit --login, which ends with CommonTools.exit(0) after a
     * successful login, from the internal call made by getTokenForAPI, which returns so that the
     * requested operation can go on with a fresh token.
     */
    private void callLoginAPI(CommandLine commandLine, boolean exit) {
        if(!CommandLineTools.hasServerArgument(commandLine)) {
            // Login needs a server argument before an endpoint can be built; the return after the
            // exit call keeps the method from going on if that call comes back.
            CommonTools.exitWithErrorMessage(1338,
                    "Not all the flags needed for the login operation are present. The needed flags are -u, -pw and -s",
                    true);
            return;
        }

        try {
            final VirtServerApi virtServerApi = createServerApi(commandLine);

            // internal calls always log in against the v3 endpoint, whatever endpoint the command itself uses
            if (!exit) {
                virtServerApi.setEndpoint(
                        CommandLineTools.getServerArgument(commandLine),
                        ApiVersion.VERSION_3);
            }
            // Done before login, in the same order that setupApi uses for authenticated calls.
            virtServerApi.setClientEnvironment();

            String username = CommandLineTools.readUsername(commandLine);
            String password = CommandLineTools.readPassword(commandLine);

            // getTokenForAPI reads TokenTools.readToken right after this call returns, so the
            // session this login opens is what the later Authorization header carries.
            virtServerApi.login(username, password);

            if (exit) {
                CommonTools.exit(0);
            }
        } catch (ApiException apiException) {

            // There is no deployment in a login, so any message from handleApiException that
            // appends a DeploymentID shows null.
            handleApiException(apiException, null);

        }
    }

    /**
     * Checks that a server argument and a stored token both exist before building the API, so a
     * user who is not logged in gets a logout-specific message instead of the generic token
     * failure from getTokenForAPI.
     */
    private void callLogoutAPI(CommandLine commandLine) {
        if(!CommandLineTools.hasServerArgument(commandLine)) {
            CommonTools.exitWithErrorMessage(1338,
                    "Not all the flags needed for the logout operation are present. The needed flag is -s",
                    true);
            return;
        }

        String token = TokenTools.readToken();
        // no token means not logged in
        if(token == null || token.length() == 0) {
            CommonTools.exitWithErrorMessage(-1, "Please log in to perform the logout operation.", false);
            return;
        }

        try {
            // The logout flag makes createServerApi choose the v3 endpoint, and setupApi sends the
            // stored token with the logout request.
            VirtServerApi virtServerApi = setupApi(commandLine);

            virtServerApi.logout();
            CommonTools.exit(0);
        } catch (ApiException apiException) {

            handleApiException(apiException, null);

        }
    }

    /**
     * Prints the usage line and every option registered in the shared options, then exits with
     * status 0.
     */
    private void callHelpAPI() {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp("virtservercli --login|--logout|--deploy|--start|--update|--list|" +
                "--stop|--delete [options]",options);
        CommonTools.exit(0);
    }

    /**
     * If the commandline has credentials, a login is performed first so the stored session token is refreshed.
     * The session token is then read from file; if none can be obtained the program exits with an error.
     */
    private String getTokenForAPI(CommandLine commandLine) {
        if (CommandLineTools.hasCredential(commandLine)) {
            // the login always goes to the v3 endpoint, so restore the base path afterwards
            final String originalBasePath = Configuration.getDefaultApiClient().getBasePath();
            try {
                callLoginAPI(commandLine, false);
            } finally {
                // callLoginAPI resets the endpoint to v3 when it is called internally, so the
                // shared default client's base path is put back here; the finally block restores
                // it even when the login throws, which keeps the later request on the API version
                // chosen for the command.
                Configuration.getDefaultApiClient().setBasePath(originalBasePath);
            }
        }

        // The token is read from storage whether or not a login just ran, so an earlier session is
        // reused when no credentials are given.
        String token = TokenTools.readToken();
        // A null or empty token ends the run, because every request made through setupApi needs
        // the Authorization header.
        if(token == null || token.length() == 0) {
            CommonTools.exitWithErrorMessage(-1,"Cannot obtain the token from VirtServer.", true);
        }

        return token;
    }



    /**
     * Constructor for the class. It reads the command line parameters and decides which operation to run.
     */
    private VirtServerCLI(String[] args) {

        CommandLineParser parser = new DefaultParser();
        try {
            // Parse errors are caught at the end of the constructor and reported with code 667.
            CommandLine commandLine = parser.parse(options, args);

            // Runs before any operation, so checks on flag combinations apply to every branch
            // below.
            CommandLineTools.verifyCommandLineOptions(commandLine);

            // Login, logout and help form their own if chain ahead of the main one, so they are
            // tried first on every run.
            if (commandLine.hasOption("login")) {
                callLoginAPI(commandLine, true);
            } else if (commandLine.hasOption("logout")) {
                callLogoutAPI(commandLine);
            } else if (commandLine.hasOption("h")) {
                callHelpAPI();
            }

            // Created before the main chain because findCommand is consulted only as the last
            // alternative, after every built-in flag has been ruled out.
            final CommandManager commandManager = new CommandManager();

            if (commandLine.hasOption("d")) {
                // deploy

                VirtDeployment virtDeployment = buildVirtDeployment(commandLine);

                // buildVirtDeployment returns null only when the server argument is missing, which
                // this else branch reports as missing flags.
                if (virtDeployment != null) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        // The specific deployment exceptions below are caught before their more
                        // general ones, so each failure gets its own message.
                        DeploymentResult result = virtServerApi.deploy(virtDeployment);

                        System.out.println("Virt " + virtDeployment.getVirtName() + " successfully " +
                                (virtDeployment.isReplace() ? "replaced" : "deployed") +
                                " on server.\n");

                        // The port line is printed only when the server returned one in the
                        // result.
                        if(result.getPort() != null) {
                            System.out.println("Port: " + result.getPort());
                        }

                        System.out.println("Deployment ID: " + result.getDeploymentId());

                        CommonTools.exit(0);

                    } catch (VirtServerAuthException e) {
                        CommonTools.exitWithErrorMessage(9876, e.getMessage(), false);
                    } catch (VirtNotFoundException e) {
                        CommonTools.exitWithErrorMessage(1234, e.getMessage(), false);
                    } catch (VirtAlreadyExistsException e) {
                        // This is the only deploy failure that suggests a flag, since rerunning
                        // with --replace overwrites the existing virt.
                        CommonTools.exitWithErrorMessage(6, "Virt already exists on the server, rerun with --replace to replace it", true);
                    } catch (DeploymentStartException e) {
                        // The start failure message is the raw response body of the wrapped
                        // ApiException.
                        CommonTools.exitWithErrorMessage(7, "Could not start virt: " +
                                e.getApiException().getResponseBody(), false);
                    } catch (DeploymentException e) {
                        // The deployment id is passed along so that port and pool-limit messages
                        // from handleApiException can show which deployment was created but not
                        // started.
                        handleApiException(e.getApiException(), e.getDeploymentId());
                    } catch (FileNotFoundException e) {
                        CommonTools.exitWithErrorMessage(6665, "Specified project file not found: " + e.getMessage(), false);
                    } catch (XMLStreamException e) {
                        CommonTools.exitWithErrorMessage(6666, "Cannot parse provided project file: " + e.getMessage(), false);
                    }

                } else {
                    CommonTools.exitWithErrorMessage(1337,"Not all the flags needed for deployment are present. The needed flags are: -n and -s", true);
                }
            } else if (commandLine.hasOption("start")) {

                // The value of --start is taken as the deployment id; with no server argument this
                // branch does nothing.
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    String deploymentId = commandLine.getOptionValue("start");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.startVirt(deploymentId);

                        CommonTools.exitWithMessage(0, "Virt successfully started");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, deploymentId);

                    }
                }
            } else if (commandLine.hasOption("stop")) {

                // Same pattern as start: the --stop value is the deployment id, and API errors are
                // reported with it.
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    String deploymentId = commandLine.getOptionValue("stop");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.stopVirt(deploymentId);

                        CommonTools.exitWithMessage(0, "Virt successfully stopped");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, deploymentId);

                    }
                }
            } else if (commandLine.hasOption("delete")) {

                // The --delete value names the deployment to remove.
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    String deploymentId = commandLine.getOptionValue("delete");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.deleteDeployment(deploymentId);

                        CommonTools.exitWithMessage(0, "Virt successfully removed");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, deploymentId);

                    }
                }
            } else if (commandLine.hasOption("update")) {

                // Update needs the arguments checked by hasAllUpdateArguments; the port and
                // auto-start values are read through the same CommandLineTools helpers the deploy
                // path uses.
                if (CommandLineTools.hasAllUpdateArguments(commandLine)) {
                    String deploymentId = commandLine.getOptionValue("update");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.updateMetadata(deploymentId, CommandLineTools.getPort(commandLine), CommandLineTools.isAutoStart(commandLine));

                        CommonTools.exitWithMessage(0, "Virt successfully updated");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, deploymentId);

                    }
                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed for the update are present. The needed flags are -a and/or -p and -s", true);
                }
            } else if (commandLine.hasOption("ct")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {

                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        String deploymentTag = commandLine.getOptionValue("ct");
                        // A Tag carrying only its name is sent to create the tag on the server.
                        virtServerApi.createTag(new Tag().name(deploymentTag));

                        CommonTools.exitWithMessage(0, "Tag [" + deploymentTag + "] created successfully");
                    } catch (ApiException e) {
                        handleApiException(e, null);
                    }

                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to create a Tag are present. The needed flags are -s and -ct", true);
                }

            } else if (commandLine.hasOption("dt")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        String deploymentTag = commandLine.getOptionValue("dt");
                        virtServerApi.deleteTag(deploymentTag);
                        CommonTools.exitWithMessage(0, "Tag [" + deploymentTag + "] deleted successfully");
                    } catch (ApiException e) {
                        handleApiException(e, null);
                    }

                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to delete a Tag are present. The needed flags are -s and -dt", true);
                }

            } else if (commandLine.hasOption("ut")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        // -ut takes two values, the current tag name and then the new one; for
                        // "-ut old new" this calls updateTag("old", Tag named "new").
                        String[] optionValues = commandLine.getOptionValues("ut");
                        virtServerApi.updateTag(optionValues[0], new Tag().name(optionValues[1]));
                        CommonTools.exitWithMessage(0,
                                "Tag [" + optionValues[0] +
                                        "] update to ["+ optionValues[1] + "] successfully");
                    } catch (ApiException e) {
                        handleApiException(e, null);
                    }

                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to update a Tag are present. The needed flags are -s and -ut", true);
                }
            } else if (commandLine.hasOption("at")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {

                    // -at takes the deployment id and then the tag name; the id is also what an
                    // error message will show.
                    String[] optionValues = commandLine.getOptionValues("at");
                    String deploymentId = optionValues[0];

                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.assignTag(deploymentId, new Tag().name(optionValues[1]));

                        CommonTools.exitWithMessage(0, "Virt successfully updated");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, optionValues[0]);

                    }
                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to assign a Tag are present. The needed flags are -s and -at", true);
                }
            } else if (commandLine.hasOption("uat")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {

                    // -uat follows the same order as -at: deployment id, then the tag name to
                    // remove.
                    String[] optionValues = commandLine.getOptionValues("uat");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        virtServerApi.unassignTag(optionValues[0], optionValues[1]);

                        CommonTools.exitWithMessage(0, "Virt successfully updated");

                    } catch (ApiException apiException) {

                        handleApiException(apiException, optionValues[0]);

                    }
                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to unassign a Tag are present. The needed flags are -s and -uat", true);
                }
            } else if (commandLine.hasOption("startwt")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    String deploymentTag = commandLine.getOptionValue("startwt");
                    // Starts at zero so the final message is empty if an ApiException is handled
                    // here without ending the run.
                    long successCount = 0;
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        List<DeploymentSummary> deploymentsWithTag = getDeploymentsWithTag(deploymentTag, virtServerApi);
                        // No tagged deployments ends the run with a plain message instead of an
                        // empty summary.
                        if (deploymentsWithTag.isEmpty()) {
                            CommonTools.exitWithMessage(0, "There is no Virtual API with tag '" + deploymentTag + "'");
                        }
                        // The filter has a side effect: each startVirtualApi call makes its own
                        // start request, and only successful starts are counted. Failures are
                        // printed and do not stop the stream; for three tagged virts where one is
                        // already running and one fails, the count is 1.
                        successCount = deploymentsWithTag.stream().filter(deploymentSummary -> startVirtualApi(virtServerApi, deploymentSummary)).count();
                    } catch (ApiException apiException) {
                        handleApiException(apiException, deploymentTag);
                    }
                    // With a count of 1 the text is "1 Virtual API successfully started."; with 2
                    // it is "2 Virtual API's successfully started."; with 0 the message is empty.
                    CommonTools.exitWithMessage(0, successCount > 0 ? successCount + " Virtual API" + (successCount > 1 ? "'s" : "") + " successfully started." : "");
                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to start a Virtual API are present. The needed flags are -s and -startwt", true);
                }
            } else if (commandLine.hasOption("stopwt")) {
                if (CommandLineTools.hasServerArgument(commandLine)) {
                    String deploymentTag = commandLine.getOptionValue("stopwt");
                    long successCount = 0;
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        // The same tag lookup as the bulk start branch; an empty result ends the
                        // run with a plain message.
                        List<DeploymentSummary> deploymentsWithTag = getDeploymentsWithTag(deploymentTag, virtServerApi);
                        if (deploymentsWithTag.isEmpty()) {
                            CommonTools.exitWithMessage(0, "There is no Virtual API with tag '" + deploymentTag + "'");
                        }
                        // stopVirtualApi sends a stop only for running virts, so already-stopped
                        // ones are reported and not counted.
                        successCount = deploymentsWithTag.stream().filter(deploymentSummary -> stopVirtualApi(virtServerApi, deploymentSummary)).count();
                    } catch (ApiException apiException) {
                        handleApiException(apiException, deploymentTag);
                    }
                    CommonTools.exitWithMessage(0, successCount > 0 ? successCount + " Virtual API" + (successCount > 1 ? "'s" : "") + " successfully stopped." : "");
                } else {
                    CommonTools.exitWithErrorMessage(1339,"Not all the flags needed to start a Virtual API are present. The needed flags are -s and -stopwt", true);
                }
            } else if (commandLine.hasOption("audit")) {
                // Audit is refused in legacy mode; without legacy, createServerApi gives it the v2
                // endpoint, since audit is not among the v3 flags.
                if (!commandLine.hasOption("legacy")) {
                    if (CommandLineTools.hasServerArgument(commandLine)) {
                        try {
                            VirtServerApi virtServerApi = setupApi(commandLine);

                            System.out.println(virtServerApi.getAuditLog());
                        } catch (ApiException apiException) {
                            // An empty string is passed as the deployment id because audit
                            // concerns no deployment.
                            handleApiException(apiException, "");
                        }
                    } else {
                        CommonTools.exitWithErrorMessage(1339, "Not all flags needed for audit are present. Flags needed are -u, -pw, -s", true);
                    }
                } else {
                    CommonTools.exitWithErrorMessage(668, "Audit log extraction cannot be run in legacy mode", true);
                }
            } else if (commandManager.findCommand(commandLine)) {
                try {
                    VirtServerApi virtServerApi = setupApi(commandLine);
                    commandManager.execute(commandLine, virtServerApi);

                } catch (UniversalExitException universalExitException) {
                    // The exception carries the exit code, the message and whether to print the
                    // command hint, so each command chooses its own failure output.
                    CommonTools.exitWithErrorMessage(universalExitException.getCode(), universalExitException.getMessage(), universalExitException.isPrintCommandErrorHint());
                } catch (ApiException apiException) {
                    handleApiException(apiException, null);
                }

                // Reached after a command ran without an exception, and ends with status 0.
                CommonTools.exit(0);
            } else {
                CommonTools.exitWithErrorMessage(1, "No options specified", true);
            }


        } catch (ParseException e) {
            CommonTools.exitWithErrorMessage(667, "Unable to parse command line arguments: " + e.getMessage(), true);
        }

    }

    /**
     * Fetches every deployed virt and keeps those whose tag list contains a TagsSummary built from
     * the tag name; List.contains compares with TagsSummary.equals, so that method decides what
     * counts as a match.
     */
    private List<DeploymentSummary> getDeploymentsWithTag(String deploymentTag, VirtServerApi virtServerApi) throws ApiException {
        List<DeploymentSummary> deploymentSummaries = virtServerApi.getDeployedVirts();
        return deploymentSummaries
                .stream()
                .filter(deploymentSummary -> deploymentSummary.virtItem.tags.contains(new TagsSummary(deploymentTag)))
                .collect(Collectors.toList());
    }


    /**
     * Returns true only when a start request was sent and succeeded; a virt already running is
     * reported without a request, and a failed request is printed through handleApiExceptionNoExit
     * so the bulk start keeps going.
     */
    private boolean startVirtualApi(VirtServerApi virtServerApi, DeploymentSummary deploymentSummary) {
        try {
            if (deploymentSummary.virtItem.running) {
                System.out.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentID " + deploymentSummary.deploymentID + " was already running." );
                return false;
            }
            virtServerApi.startVirt(deploymentSummary.deploymentID);
            System.out.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' successfully started." );
            return true;
        } catch (ApiException apiException) {
            handleApiExceptionNoExit(apiException, deploymentSummary);
        }
        return false;
    }

    /**
     * Mirror of startVirtualApi: only a running virt gets a stop request and can return true; a
     * stopped one is reported and returns false.
     */
    private boolean stopVirtualApi(VirtServerApi virtServerApi, DeploymentSummary deploymentSummary) {
        try {
            if(deploymentSummary.virtItem.running) {
                virtServerApi.stopVirt(deploymentSummary.deploymentID);
                System.out.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' successfully stopped." );
                return true;
            }
            System.out.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentID " + deploymentSummary.deploymentID + " was already stopped." );
        } catch (ApiException apiException) {
            handleApiExceptionNoExit(apiException, deploymentSummary);
        }
        return false;
    }

    /**
     * Picks the API version from the flags: v2 by default, v1 with --legacy, and v3 for session,
     * user management and server name flags. The v3 check comes last, so "--legacy --login" still
     * uses v3, while "--legacy -d file" uses v1.
     */
    private VirtServerApi createServerApi(CommandLine commandLine) {
        VirtServerApi virtServerApi = new VirtServerApi();

        // default to version 2, 1 in legacy mode, 3 if it's appropriate
        ApiVersion apiVersion = ApiVersion.VERSION_2;
        if (commandLine.hasOption("legacy")) {
            apiVersion = ApiVersion.VERSION_1;
        }
        if (commandLine.hasOption("login") ||
                commandLine.hasOption("logout")||
                commandLine.hasOption("adduser") ||
                commandLine.hasOption("deleteuser") ||
                commandLine.hasOption("edituser") ||
                commandLine.hasOption("enumerateusers") ||
                commandLine.hasOption("getservername")||
                commandLine.hasOption("setservername")) {
            // session, user management and server name operations always use the v3 API
            apiVersion = ApiVersion.VERSION_3;

        }
        // The endpoint combines the -s server argument with the chosen version.
        virtServerApi.setEndpoint(CommandLineTools.getServerArgument(commandLine), apiVersion);

        return virtServerApi;
    }

    /**
     * Order matters: the API is built and its environment set before the token is fetched, because
     * getTokenForAPI may log in and then restore the default client's base path before the header
     * is added.
     */
    private VirtServerApi setupApi(CommandLine commandLine) {

        VirtServerApi virtServerApi = createServerApi(commandLine);

        virtServerApi.setClientEnvironment();

        // May run a login first and ends the run when no token can be found.
        String token = getTokenForAPI(commandLine);

        // send the session token with every request
        virtServerApi.getApiClient().addDefaultHeader("Authorization", token);

        return virtServerApi;
    }


    /**
     * Matches known phrases in the response body in a fixed order, and the first match exits with
     * its own code and message; the three port and pool-limit messages include the given
     * deployment id. A body matching none of them is shown in full with code 1442.
     */
    private static void handleApiException(ApiException apiException, String deploymentId) {
        String respBody = apiException.getResponseBody();

        // StringUtils.isNotEmpty is false for both null and empty, so a missing body falls to the
        // else branch.
        if (StringUtils.isNotEmpty(respBody)) {
            // start exception
            if(respBody.contains("We're sorry, but you've reached the limit of concurrent running virts pool.")) {
                CommonTools.exitWithMessage(3, "You've reached the limit of concurrent running virts\n" +
                        "The Virt was successfully deployed, but cannot be started\n" +
                        "Stop a running Virt on the Virt Server and issue the start command again\n" +
                        "DeploymentID: " + deploymentId);
            } else if(respBody.contains("Please choose another port.")) {
                CommonTools.exitWithMessage(4,
                        "The Virt was successfully deployed, "
                                + "but cannot be started: The port specified is in use by another Virt or process\n"
                                + "Change the port assigned on either this or another Virt\n" + "DeploymentID: " + deploymentId);
            } else if(respBody.contains("Invalid port specified")) {
                CommonTools.exitWithMessage(5,
                        "The Virt was successfully deployed, but cannot be started: The port specified is invalid\n" +
                                "The virt has been deployed using the port specified in the project file\n" +
                                "If you want to change it please issue an update command with a valid port\n" +
                                "DeploymentID: " + deploymentId);
                // login exception
            } else if(respBody.contains("Please contact your VirtServer Administrator to immediately unlock your account.")
                        || respBody.contains("maximum number of login attempts has been reached.")) {
                CommonTools.exitWithMessage(66,
                            "Maximum login attempts reached; this account has been locked. " +
                                "Please contact your VirtServer Administrator to immediately unlock your account\n");
            } else if(respBody.contains("After 5 consecutive unsuccessful login attempts")) {
                CommonTools.exitWithMessage(67,"The username or password is incorrect. After 5 consecutive unsuccessful login attempts, your account will be locked\n");
            } else if(respBody.contains("The password must be at least 6 characters long")) {
                CommonTools.exitWithMessage(68,"The password must be at least 6 characters long, and requires at least one capital letter and one numeric character. Please reset your password in the VirtServer Command Line Tool to meet security requirements.\n");
            } else if(respBody.contains("Error 403 Forbidden")) {
                CommonTools.exitWithMessage(69,"The username or password is incorrect");
            }

            // general exception
            CommonTools.exitWithErrorMessage(1442, "Error during VirtServer communication:\n" + respBody, false);
        } else {
            // With no body, the exception's own localized message is shown instead.
            CommonTools.exitWithErrorMessage(1442, "Error during VirtServer communication: " + apiException.getLocalizedMessage(), false);
        }
    }

    /**
     * Prints to standard error and returns, so a failure on one deployment in a bulk start or stop
     * does not end the run. It uses the deployment's title and id from the summary instead of a
     * bare id, and its pool-limit phrase differs from the one handleApiException looks for.
     */
    private static void handleApiExceptionNoExit(ApiException apiException, DeploymentSummary deploymentSummary) {
        String respBody = apiException.getResponseBody();

        if (StringUtils.isNotEmpty(respBody)) {
            // start exception
            if(respBody.contains("Limit of concurrently running virts reached")) {
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' cannot be started: You've reached the limit of concurrent running Virtual API's." );
            } else if(respBody.contains("Please choose another port.")) {
                // The port-conflict body is read as a JSON object with string values, and the
                // value under the key "error" is printed; if that key is absent, null is printed.
                Map<String, String> map = (new Gson()).fromJson(respBody, new TypeToken<Map<String, String>>(){}.getType());
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' cannot be started: " + map.get("error") );
            } else if(respBody.contains("Invalid port specified")) {
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' cannot be started: The port specified is invalid" +
                        "\nThe virt has been deployed using the port specified in the project file" +
                        "\nIf you want to change it please issue an update command with a valid port" );
            } else if(respBody.contains("The Virt is already running")) {
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "' is already running");
            } else {
                // Any body that matches no known phrase is printed unchanged.
                System.err.println("Error during VirtServer communication:\n" + respBody);
            }
        } else {
            System.err.println("Error during VirtServer communication: " + apiException.getLocalizedMessage());
        }
    }

    /**
     * Returns null when there is no server argument, which the deploy branch reports as missing
     * flags. Otherwise it collects the project file from -d, the name from -n, replace from -r,
     * auto-start and port from CommandLineTools, and the project password from -ppw.
     */
    private static VirtDeployment buildVirtDeployment(CommandLine commandLine) {

        VirtDeployment virtDeployment = null;

        if (CommandLineTools.hasServerArgument(commandLine)) {
            // Password-protected projects are rejected in legacy mode before any file is touched.
            if (commandLine.hasOption("ppw") && commandLine.hasOption("legacy")) {
                CommonTools.exitWithErrorMessage(668, "Encrypted projects are not supported in legacy mode", true);
            }

            VirtDeployment.Builder builder = new VirtDeployment.Builder();
            // getOptionValue returns null for an absent option, so a missing -n or -ppw reaches
            // the builder as null; the file is only wrapped here and not opened, and a missing
            // file surfaces as FileNotFoundException in the deploy branch.
            virtDeployment = builder.withProjectFile(new File(commandLine.getOptionValue("d")))
                    .withVirtName(commandLine.getOptionValue("n"))
                    .replaceExisting(commandLine.hasOption("r"))
                    .autoStart(CommandLineTools.isAutoStart(commandLine))
                    .withPort(CommandLineTools.getPort(commandLine))
                    .withProjectPassword(commandLine.getOptionValue("ppw"))
                    .build();

        }

        return virtDeployment;
    }


}
