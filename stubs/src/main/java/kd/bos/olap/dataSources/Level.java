package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's level of a batch: computing commands that do not depend on one another.
 * The stand-in runs them one after another, in the order added.
 */
public class Level {

	private final List<ComputingCommandInfo> commands = new ArrayList<>();

	public void addCommand(ComputingCommandInfo command) {
		commands.add(command);
	}

	public List<ComputingCommandInfo> getCommands() {
		return commands;
	}

	@Override
	public String toString() {
		return commands.toString();
	}
}
