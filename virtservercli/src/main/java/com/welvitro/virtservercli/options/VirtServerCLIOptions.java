/*
 * Defines the command-line vocabulary of the VirtServer CLI with Apache Commons CLI. Each public
 * constant is the short option name that initOptions registers, and CommandLineTools passes the
 * same strings to hasOption and getOptionValue. initOptions builds the Options set that a parser
 * checks the arguments against; the resulting CommandLine is then queried by these constants.
 * Operations such as login, deploy, start or the tag and user commands are flags or take an ID,
 * while modifiers such as server, port, credentials and autostart each take one value.
 */
package com.welvitro.virtservercli.options;

import java.io.File;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class VirtServerCLIOptions {
    /**
     * Each constant is both the name typed after a single dash and the lookup key, so changing a
     * value changes what users type and what every lookup must use.
     */
    public static final String DEPLOY = "d";
    public static final String HELP = "h";
    public static final String VIRT_NAME = "n";
    public static final String USERNAME = "u";
    /**
     * Short names here may be several characters, such as pw, nu or startwt; Commons CLI matches a
     * registered multi-character name as a whole.
     */
    public static final String PASSWORD = "pw";
    public static final String ADDED_USERNAME_SHORT = "nu";
    public static final String ADDED_USER_PASSWORD_SHORT = "npw";
    /**
     * Equal to the long name of the -nu option, so hasOption and getOptionValue find that option
     * under either string; ADDED_USER_PASSWORD and DELETED_USERNAME pair with -npw and -du the
     * same way.
     */
    public static final String ADDED_USERNAME = "newusername";
    public static final String ADDED_USER_PASSWORD = "newuserpassword";
    public static final String DELETED_USERNAME_SHORT = "du";
    public static final String DELETED_USERNAME = "deletelogin";
    public static final String EDIT_USERNAME = "eu";
    public static final String EDIT_USER_PASSWORD = "epw";
    public static final String EDIT_USER_ROLE = "er";
    public static final String PROJECT_PASSWORD = "ppw";
    /**
     * CommandLineTools.getPort parses the text: -p 1337 gives 1337, an absent or empty value gives
     * null, and a non-number raises IllegalArgumentException.
     */
    public static final String PORT = "p";
    /**
     * Also the property key under which CommandLineTools stores the last server given, so a later
     * run without -s falls back to that value with a warning.
     */
    public static final String VIRT_SERVER = "s";
    public static final String REPLACE = "r";
    /**
     * CommandLineTools.isAutoStart converts the value with Boolean.valueOf, so -a TRUE gives true,
     * any other text such as -a yes gives false, and an absent option gives null.
     */
    public static final String AUTO_START = "a";
    public static final String LIST = "ls";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String DELETE = "delete";
    public static final String UPDATE = "update";
    public static final String ASSIGN_TAG ="at";
    public static final String UNASSIGN_TAG ="uat";
    public static final String CREATE_TAG="ct";
    public static final String DELETE_TAG="dt";
    public static final String UPDATE_TAG="ut";
    public static final String START_WITH_TAG = "startwt";
    public static final String STOP_WITH_TAG = "stopwt";
    public static final String AUDIT="audit";
    public static final String LEGACY="legacy";
    /**
     * Each of these command names is also used as its own long name, so the single-dash and
     * double-dash forms name the same option.
     */
    public static final String LOGIN_COMMAND = "login";
    public static final String LOGOUT_COMMAND = "logout";
    public static final String ADDUSER_COMMAND = "adduser";
    public static final String DELETE_USER_COMMAND = "deleteuser";
    public static final String EDIT_USER_COMMAND = "edituser";
    public static final String ENUMERATE_USERS_COMMAND = "enumerateusers";
    public static final String GET_SERVER_NAME_COMMAND = "getservername";
    public static final String SET_SERVER_NAME_COMMAND = "setservername";

    /**
     * Options built without numberOfArgs take no value and are only tested with hasOption.
     * numberOfArgs(n) makes the parser take the next n tokens as values. argName only sets the
     * placeholder shown in help output.
     */
    public static Options initOptions() {
        Options result = new Options();
        // When -u or -pw is missing, CommandLineTools prompts for the value. Using -u or -pw
        // without -login only prints a deprecation warning; it does not stop the run.
        result.addOption(Option.builder(LOGIN_COMMAND)
                .desc("Login to the server and get session token key.")
                .longOpt("login")
                .build());
        result.addOption(Option.builder(LOGOUT_COMMAND)
                .desc("Destroy current session and session key.")
                .longOpt("logout")
                .build());
        // update, delete, stop and start each take exactly one value, the deployment ID, read back
        // with getOptionValue under the same constant.
        result.addOption(Option.builder(UPDATE)
                .desc("Updates the metadata of a virt (port/autostart), takes deploymentID as argument")
                .longOpt("update")
                .numberOfArgs(1)
                .argName("deploymentid")
                .build());
        result.addOption(Option.builder(DELETE)
                .desc("Used to remove a Virt from the VirtServer, takes deploymentID as argument")
                .longOpt("delete")
                .numberOfArgs(1)
                .argName("deploymentid")
                .build());
        result.addOption(Option.builder(STOP)
                .desc("User to stop a virt on the VirtServer, takes deploymentID as argument")
                .longOpt("stop")
                .numberOfArgs(1)
                .argName("deploymentid")
                .build());
        result.addOption(Option.builder(START)
                .desc("Used to start a virt deployed on the VirtServer, takes deploymentID as argument")
                .longOpt("start")
                .numberOfArgs(1)
                .argName("deploymentid")
                .build());
        // The four-argument addOption sets the short name, long name, whether a value follows, and
        // the description; false makes -ls a flag.
        result.addOption(LIST, "list", false, "Lists all Virts currently deployed on VirtServer");
        // type(File.class) lets the value be fetched as a File through getParsedOptionValue, while
        // getOptionValue still returns the raw path string.
        result.addOption(Option.builder(DEPLOY)
                .desc("Deploys a Virt to a VirtServer")
                .longOpt("deploy")
                .numberOfArgs(1)
                .argName("projectfile")
                .type(File.class)
                .build());
        result.addOption(REPLACE, "replace", false, "Used in conjunction with -d to indicate that any conflicting virt on the server will be overwritten with the virt deployed");
        result.addOption(Option.builder(AUTO_START)
                .desc("If true, the Virt will start automatically when deployed or on VirtServer restart")
                .numberOfArgs(1)
                .argName("autostartvirt")
                .longOpt("autostart")
                .build());
        result.addOption(Option.builder(VIRT_NAME)
                .desc("Used in conjunction with -d to specify the name of the Virt that you want to deploy: -n virtname")
                .numberOfArgs(1)
                .argName("virtname")
                .longOpt("name")
                .build());
        result.addOption(Option.builder(USERNAME)
                .desc("Used to specify the username for VirtServer login: -u anveandare")
                .numberOfArgs(1)
                .argName("username")
                .longOpt("user")
                .build());
        // When -pw is absent, CommandLineTools.readPassword prompts for it, reading without echo
        // if a console exists and from standard input otherwise.
        result.addOption(Option.builder(PASSWORD)
                .desc("Used to specify the password used for VirtServer login: -pw hemligtloesen")
                .numberOfArgs(1)
                .argName("password")
                .longOpt("password")
                .build());
        result.addOption(Option.builder(ADDED_USERNAME_SHORT)
                .desc("Used to specify the new username for VirtServer adduser: -nu testUser")
                .numberOfArgs(1)
                .argName("added username")
                .longOpt("newusername")
                .build());
        result.addOption(Option.builder(ADDED_USER_PASSWORD_SHORT)
                .desc("Used to specify the new user password used for VirtServer login: -npw testPassword")
                .numberOfArgs(1)
                .argName("added user password")
                .longOpt("newuserpassword")
                .build());
        result.addOption(Option.builder(DELETED_USERNAME_SHORT)
                .desc("Used to specify the removed user: -du deprecatedusername")
                .numberOfArgs(1)
                .argName("removed username")
                .longOpt("deletelogin")
                .build());
        result.addOption(Option.builder(EDIT_USERNAME)
                .desc("Used to specify the edited user name: -eu existinguser")
                .numberOfArgs(1)
                .argName("edit username")
                .longOpt("eu")
                .build());
        result.addOption(Option.builder(EDIT_USER_PASSWORD)
                .desc("Used to specify the edited user password: -epw newpassword")
                .numberOfArgs(1)
                .argName("edit username")
                .longOpt("epw")
                .build());
        result.addOption(Option.builder(EDIT_USER_ROLE)
                .desc("Used to specify the edited user role: -er newrole")
                .numberOfArgs(1)
                .argName("edit role")
                .longOpt("er")
                .build());
        result.addOption(Option.builder(PROJECT_PASSWORD)
                .desc("Used to specify the password for a project: -ppw hemligtloesen")
                .numberOfArgs(1)
                .argName("projectpassword")
                .longOpt("projectpassword")
                .build());
        result.addOption(Option.builder(PORT)
                .desc("Used in conjunction with -d and -update to specify the port the Virt should use when on the VirtServer: -p 1337")
                .numberOfArgs(1)
                .argName("portnumber")
                .longOpt("port")
                .build());
        result.addOption(Option.builder(VIRT_SERVER)
                .desc("Used to specify where the VirtServer is located: -s 127.0.0.1:9090")
                .numberOfArgs(1)
                .argName("server_endpont")
                .longOpt("server")
                .build());
        // numberOfArgs(2) takes the next two tokens, so -at id tag yields both values in order
        // through getOptionValues. The comma in argName is only help text.
        result.addOption(Option.builder(ASSIGN_TAG)
                .desc("Assign the tags to Virtual API, takes deploymentId and tag as argument")
                .numberOfArgs(2)
                .argName("deploymentId,tag")
                .longOpt("assignTag")
                .build());
        result.addOption(Option.builder(UNASSIGN_TAG)
                .desc("Un Assign the tags of a virt, takes deploymentId and tag as argument")
                .numberOfArgs(2)
                .argName("deploymentId,tag")
                .longOpt("unAssignTag")
                .build());
        result.addOption(Option.builder(CREATE_TAG)
                .desc("Creates a tag, takes Tag as argument")
                .numberOfArgs(1)
                .argName("tag")
                .longOpt("createTag")
                .build());
        result.addOption(Option.builder(DELETE_TAG)
                .desc("Deletes a tag, takes Tag as argument")
                .numberOfArgs(1)
                .argName("tag")
                .longOpt("deleteTag")
                .build());
        // Like -at, this takes two values: the old tag first and the new tag second.
        result.addOption(Option.builder(UPDATE_TAG)
                .desc("Updates a tag, takes old and new tag as arguments")
                .numberOfArgs(2)
                .argName("oldTag,newTag")
                .longOpt("updateTag")
                .build());
        result.addOption(Option.builder(START_WITH_TAG)
                .desc("Used to start all VirtualAIP's having a tag specified as argument")
                .numberOfArgs(1)
                .argName("tag")
                .longOpt("startWithTag")
                .build());
        result.addOption(Option.builder(STOP_WITH_TAG)
                .desc("Used to stop all VirtualAIP's having a tag specified as argument")
                .numberOfArgs(1)
                .argName("tag")
                .longOpt("stopWithTag")
                .build());
        // audit and legacy are flags whose meaning comes only from their presence.
        result.addOption(Option.builder(AUDIT)
                .desc("Prints audit log. Only available in VirtServer API v1.2")
                .longOpt("audit")
                .build());
        result.addOption(Option.builder(LEGACY)
                .desc("Allows for usage with older VirtServers")
                .longOpt("legacy")
                .build());
        result.addOption(HELP, "help", false, "Print usage");
        // The user commands take no values; the details come from the options registered above
        // (-nu, -npw, -du, -eu, -epw, -er), whose descriptions name these operations.
        result.addOption(Option.builder(ADDUSER_COMMAND)
                .desc("Add new user into virtserver database.")
                .longOpt(ADDUSER_COMMAND)
                .build());
        result.addOption(Option.builder(DELETE_USER_COMMAND)
                .desc("Delete user from virtserver database.")
                .longOpt("deleteuser")
                .build());
        result.addOption(Option.builder(EDIT_USER_COMMAND)
                .desc("Edit existing user from virtserver database.")
                .longOpt("edituser")
                .build());
        result.addOption(Option.builder(ENUMERATE_USERS_COMMAND)
                .desc("enumerate existing users from virtserver database.")
                .longOpt("enumerateusers")
                .build());
        result.addOption(Option.builder(GET_SERVER_NAME_COMMAND)
                .desc("return virtserver unique and friendly names.")
                .longOpt("getservername")
                .build());
        // This is the only user or server-name command that takes a value, the friendly name as
        // one token; getservername takes none.
        result.addOption(Option.builder(SET_SERVER_NAME_COMMAND)
                .desc("set virtserver friendly names.")
                .numberOfArgs(1)
                .argName("friendly-name")
                .longOpt("setservername")
                .build());
        // CommandLineTools.verifyCommandLineOptions exits with code 1 when a CommandLine parsed
        // against this set holds none of these options.
        return result;
    }
}
