package kd.fi.bcm.common;

/**
 * How the application reaches the cube of a model: the connection string (the cube server, and
 * the cube named by the model's number as its catalog) and the account it connects with. The
 * server and the account are settings of the host (system properties {@code olap.server},
 * {@code olap.user}, {@code olap.password}; a password written "OlapPwd_" + text is that text
 * encrypted with the host's AES key).
 */
public final class OlapConstant {

	/** The account a connection logs in with. */
	public static final class ConnectMsg {
		private final String username;
		private final String password;

		/**
		 * Package-private, so only this package creates accounts.
		 */
		ConnectMsg(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	private OlapConstant() {
	}

	/**
	 * The connection string of the model's cube; a nested connection (opened and closed inside
	 * another one's work) says so, so that closing it leaves the outer one open.
	 */
	public static String getConnectSerial(String cube, boolean isNestedOpenClose) {
		// With no olap.server property, cube "MA" and nesting on, this gives "Data
		// Source=localhost;Initial Catalog=MA;Nested Open Close=true".
		return "Data Source=" + System.getProperty("olap.server", "localhost") + ";Initial Catalog=" + cube
				+ (isNestedOpenClose ? ";Nested Open Close=true" : "");
	}

	public static ConnectMsg getConnectMsg(String cube) {
		// Without the properties, the user falls back to "olap".
		return new ConnectMsg(System.getProperty("olap.user", "olap"), System.getProperty("olap.password", ""));
	}
}
