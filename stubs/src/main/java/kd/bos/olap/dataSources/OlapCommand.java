package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.engine.Cube;
import kd.bos.olap.metadata.StringMetadataBuilder;

/**
 * Stand-in of the host's cube command: runs a command on the connection's cube. Selects give a
 * reader ({@link #ExecuteReader()}) or a cell set ({@link #executeCellSet}); a save command gives a
 * writer ({@link #CreateWriter()}); computing commands and batches run with
 * {@link #executeNonQuery()} (aggregations also with {@link #executeCompute()}).
 */
public class OlapCommand {

	private final OlapConnection connection;
	private final CommandInfo commandInfo;

	public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
		this.connection = connection;
		this.commandInfo = commandInfo;
	}

	/** Runs a computing command or a batch of them. */
	public void executeNonQuery() {
		Cube cube = connection.cube();
		if (commandInfo instanceof ComputingCommandInfo) {
			cube.compute((ComputingCommandInfo) commandInfo);
		} else if (commandInfo instanceof BatchCommandInfo) {
			cube.compute((BatchCommandInfo) commandInfo);
		} else {
			throw new IllegalArgumentException("executeNonQuery runs computing commands and batches, not " + commandInfo);
		}
	}

	/** Runs a computing command (the aggregations of a level). */
	public void executeCompute() {
		executeNonQuery();
	}

	public OlapDataReader ExecuteReader() {
		SelectCommandInfo select = select();
		List<Object[]> rows = new ArrayList<>();
		int measures = select.getMeasures().size();
		for (Cube.Row row : connection.cube().select(select)) {
			Object[] r = new Object[measures + row.getMembers().length];
			System.arraycopy(row.getValues(), 0, r, 0, measures);
			System.arraycopy(row.getMembers(), 0, r, measures, row.getMembers().length);
			rows.add(r);
		}
		return new OlapDataReader(rows, measures + select.getDimensions().size());
	}

	/** The select's rows as a cell set keyed by the builder. */
	public CellSet executeCellSet(StringMetadataBuilder builder) {
		SelectCommandInfo select = select();
		CellSet cellSet = new CellSet(select.getDimensions().toArray(new String[0]), select.getMeasures().toArray(new String[0]));
		for (Cube.Row row : connection.cube().select(select)) {
			cellSet.load(builder.buildKey(row.getMembers()), row.getValues());
		}
		return cellSet;
	}

	public OlapDataWriter CreateWriter() {
		if (!(commandInfo instanceof SaveCommandInfo)) {
			throw new IllegalArgumentException("a writer needs a save command, not " + commandInfo);
		}
		return new OlapDataWriter(connection.cube(), (SaveCommandInfo) commandInfo);
	}

	private SelectCommandInfo select() {
		if (!(commandInfo instanceof SelectCommandInfo)) {
			throw new IllegalArgumentException("a reader needs a select command, not " + commandInfo);
		}
		return (SelectCommandInfo) commandInfo;
	}
}
