/*
 * Holds one instance of each command and dispatches a parsed command line to the first command
 * whose name appears as an option. findCommand lets a caller check for a match beforehand. execute
 * repeats the same lookup and fails with code -1 when nothing matches.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.exceptions.UniversalExitException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class CommandManager {
    private static final String CANNOT_FIND_COMMAND_TO_EXECUTE_ERROR_MESSAGE = "Cannot find command to execute.";

    private List<CliCommand> commandsList = new ArrayList<>();

    public CommandManager() {
        commandsList.add(new EnumerateVirtsCommand());
        commandsList.add(new EnumerateUsersCommand());
        commandsList.add(new GetServerNameCommand());
        commandsList.add(new SetServerNameCommand());
        commandsList.add(new AddUserCommand());
        commandsList.add(new EditUserCommand());
        commandsList.add(new DeleteUserCommand());
    }

    private CliCommand find(CommandLine commandLine) {
        // The search follows registration order, so when a command line carries several command
        // options, the one added earlier in the constructor wins; with both ls and adduser
        // present, ls runs.
        for (CliCommand command: commandsList) {
            if (commandLine.hasOption(command.getName())) {
                return command;
            }
        }
        return null;
    }

    public boolean findCommand(CommandLine commandLine) {
        return find(commandLine) != null;
    }

    public void execute(CommandLine commandLine, VirtServerApi virtServerApi) throws UniversalExitException, ApiException {
        CliCommand command = find(commandLine);
        if (command == null) {
            throw new UniversalExitException(-1, CANNOT_FIND_COMMAND_TO_EXECUTE_ERROR_MESSAGE, true);
        }
        command.execute(commandLine, virtServerApi);
    }
}
