package kd.bos.db;

/**
 * Stand-in of the host's database route. The stand-in keeps every route in one embedded H2
 * database, so a route only carries its name.
 */
public class DBRoute {

	public static final DBRoute basedata = new DBRoute("sys");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
