package kd.bos.service.upgrade;

/**
 * Stand-in of the host's upgrade hook: the host calls it after it ran an upgrade's SQL file.
 */
public interface IUpgradeService {

	UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
