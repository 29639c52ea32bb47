package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's batch of computing commands: levels run in order, each seeing what the
 * levels before it wrote.
 */
public class BatchCommandInfo extends CommandInfo {

	private final List<Level> levels = new ArrayList<>();

	public void addLevel(Level level) {
		levels.add(level);
	}

	public List<Level> getLevels() {
		return levels;
	}

	@Override
	public String toString() {
		return "batch " + levels;
	}
}
