package kd.bos.context;

/**
 * Stand-in of the host's request context: who works, for which tenant and organisation. The
 * stand-in has one context for the whole JVM; the user comes from the setting {@code bos.user.id}
 * (a row of bos_user), by default the administrator (1).
 */
public class RequestContext {

	private static RequestContext current;

	private final long userId = Long.getLong("bos.user.id", 1L);
	private final long orgId = Long.getLong("bos.org.id", 100000L);

	public static synchronized RequestContext get() {
		if (current == null) {
			current = new RequestContext();
		}
		return current;
	}

	public static RequestContext getOrCreate() {
		return get();
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getCurrUserId() {
		return userId;
	}

	public long getOrgId() {
		return orgId;
	}

	public String getUserName() {
		return kd.bos.db.DB.query(null, "select fname from t_bos_user where fid = ?", new Object[]{userId},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	public String getTenantId() {
		return System.getProperty("bos.tenant", "stand-in");
	}

	public String getAccountId() {
		return System.getProperty("bos.account", "stand-in");
	}
}
