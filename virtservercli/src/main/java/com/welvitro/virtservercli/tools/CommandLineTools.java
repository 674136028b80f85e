package com.welvitro.virtservercli.tools;

import com.welvitro.virtservercli.common.tools.PropertyTools;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

import static com.welvitro.virtservercli.options.VirtServerCLIOptions.AUTO_START;
import static com.welvitro.virtservercli.options.VirtServerCLIOptions.LOGIN_COMMAND;
import static com.welvitro.virtservercli.options.VirtServerCLIOptions.PASSWORD;
import static com.welvitro.virtservercli.options.VirtServerCLIOptions.PORT;
import static com.welvitro.virtservercli.options.VirtServerCLIOptions.USERNAME;
import static com.welvitro.virtservercli.options.VirtServerCLIOptions.VIRT_SERVER;

/**
 * Reads option values from a parsed command line, falling back to stored properties or console
 * prompts when an option is missing.
 */
public class CommandLineTools {

    // Answers the prompts when there is no console; one reader for both, so the password line
    // is not lost in the buffer filled while reading the user name.
    private static final BufferedReader STANDARD_INPUT = new BufferedReader(new InputStreamReader(System.in));

    private static String readStandardInputLine() {
        try {
            return STANDARD_INPUT.readLine();
        } catch (IOException e) {
            throw new IOError(e);
        }
    }

    private static boolean hasUsernameArgument(CommandLine commandLine) {
        return commandLine.hasOption(USERNAME);
    }

    public static boolean hasCredential(CommandLine commandLine) {
        // Both -u and -pw are needed; either one alone gives false.
        return hasUsernameArgument(commandLine) && commandLine.hasOption(PASSWORD);
    }

    /**
     * Null when -a is absent or empty, letting callers tell "not given" apart from false.
     */
    public static Boolean isAutoStart(CommandLine commandLine) {
        String autoStartString = commandLine.getOptionValue(AUTO_START);
        if (StringUtils.isEmpty(autoStartString)) {
            return null;
        }
        return Boolean.valueOf(autoStartString);
    }

    /**
     * Null when -p is absent; "-p abc" throws IllegalArgumentException("Invalid port: abc").
     */
    public static Integer getPort(CommandLine commandLine) {
        String portString = commandLine.getOptionValue(PORT);
        if ( StringUtils.isEmpty( portString ) )
        {
            return null;
        }
        try
        {
            return Integer.valueOf(portString);
        }
        catch ( NumberFormatException e )
        {
            throw new IllegalArgumentException("Invalid port: " + portString);
        }
    }

    /**
     * Returns the server URL.
     * @param commandLine a reference to the {@link CommandLine} instance holding
     *                    a complete command line
     * @return a server URL
     */
    public static String getServerArgument(CommandLine commandLine) {
        String serverUrl = commandLine.getOptionValue(VIRT_SERVER);
        PropertyTools properties = PropertyTools.getInstance();
        if (StringUtils.isNotEmpty(serverUrl)) {
            // Stored before returning so a later run without -s can fall back to it.
            properties.setProperty(VIRT_SERVER, serverUrl);
            return serverUrl;
        }

        String lastServerUrl = properties.getProperty(VIRT_SERVER);
        // When nothing is stored, the empty or null value is returned without the warning.
        if (StringUtils.isEmpty(lastServerUrl)) {
            return lastServerUrl;
        }

        String propertyValueMessage = String.format("WARNING: The command needs the '-s' parameter which is absent. The most recent value of the parameter will be used: '-s %s'", lastServerUrl);
        CommonTools.printMessage(propertyValueMessage);
        return lastServerUrl;
    }

    /**
     * Returns whether the server URL is set.
     * @param commandLine a reference to the {@link CommandLine} instance holding
     *                    a complete command line
     * @return {@code true} if the server URL is available and {@code false} otherwise
     */
    public static boolean hasServerArgument(CommandLine commandLine) {
        // Mirrors the fallback in getServerArgument: a stored server counts even without -s.
        if (commandLine.hasOption(VIRT_SERVER)) {
            return true;
        }

        PropertyTools properties = PropertyTools.getInstance();
        String virtServer = properties.getProperty(VIRT_SERVER);

        return StringUtils.isNotEmpty(virtServer);
    }

    public static boolean hasAllUpdateArguments(CommandLine commandLine) {
        // An update needs a server plus at least one of -p or -a.
        return hasServerArgument(commandLine) && (commandLine.hasOption(PORT) || commandLine.hasOption(AUTO_START));
    }

    public static String readUsername(CommandLine commandLine) {
        if (commandLine.hasOption(USERNAME)) {
            return commandLine.getOptionValue(USERNAME);
        }

        CommonTools.printMessage("Enter the user name:");

        // System.console() is null when the JVM has no interactive console, e.g. with redirected
        // input; the line is then read from standard input.
        Console console = System.console();
        return console != null ? console.readLine() : readStandardInputLine();
    }

    public static String readPassword(CommandLine commandLine) {
        if (commandLine.hasOption(PASSWORD)) {
            return commandLine.getOptionValue(PASSWORD);
        }

        CommonTools.printMessage("Enter the password:");

        Console console = System.console();
        // Without a console the line is read from standard input.
        if (console == null) {
            return readStandardInputLine();
        }
        // readPassword does not echo the typed characters, and gives null when the input ends, as
        // the standard input does above.
        char [] passwordArray = console.readPassword();
        return passwordArray != null ? new String(passwordArray) : null;
    }

    public static void verifyCommandLineOptions(CommandLine commandLine) {
        // When no recognised options were parsed, this exits with code 1 and the --help hint.
        if (commandLine.getOptions().length <= 0) {
            CommonTools.exitWithErrorMessage(1, "No options specified", true);
        }

        // This only warns; the command still runs.
        if ( ( commandLine.hasOption( USERNAME ) || commandLine.hasOption( PASSWORD ) ) && !commandLine.hasOption(LOGIN_COMMAND) ) {
            String message = "WARNING: The usage of the -u and -pw parameters with this operation has been deprecated. Use these parameters only with the -login operation.";
            CommonTools.printMessage(message);
        }
    }
}
