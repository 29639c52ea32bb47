package kd.bos.entity;

import kd.bos.db.DB;

/**
 * Stand-in of the host's application metadata: the applications deployed on the host, rows of
 * bos_devportal_bizapp (id, number), looked up by number.
 */
public class AppMetadataCache {

	private AppMetadataCache() {
	}

	/** The application with the number (ignoring case); null when none is deployed. */
	public static AppInfo getAppInfo(String appNumber) {
		if (appNumber == null) {
			return null;
		}
		return DB.query(null, "select fid, fnumber from t_bos_devportal_bizapp where lower(fnumber) = lower(?)",
				new Object[]{appNumber}, rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2)) : null);
	}
}
