package kd.bos.olap.dataSources;

import kd.bos.olap.engine.Cube;

/**
 * Stand-in of the host's cube connection. The connection string names the cube (see
 * {@link OlapConnectionStringBuilder}); every cube lives in memory in this JVM, one per model, and
 * is created when first used. {@link #Open()} checks that the string names a cube; commands run on
 * the cube whether or not the connection is open, as all of them are in memory.
 */
public class OlapConnection {

	private final String connectionString;
	private String userName;
	private String password;
	private boolean open;

	public OlapConnection(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void Open() {
		cube();
		open = true;
	}

	public void Close() {
		open = false;
	}

	/** The cube named by the connection string. */
	public Cube cube() {
		String catalog = new OlapConnectionStringBuilder(connectionString).getInitialCatalog();
		if (catalog == null) {
			throw new IllegalStateException("cube connection string names no cube (Initial Catalog): " + connectionString);
		}
		return Cube.of(catalog);
	}

	@Override
	public String toString() {
		return "OlapConnection[" + connectionString + (userName == null ? "" : ", user " + userName)
				+ (password == null ? "" : ", with password") + (open ? ", open" : "") + "]";
	}
}
