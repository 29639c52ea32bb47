package kd.bos.log.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Stand-in of the host's application log: each entry is a row of bos_applog (the entry's user and
 * time, or the current user and now).
 */
public class LogServiceImpl implements ILogService {

	@Override
	public void addLog(AppLogInfo info) {
		DB.execute(null, "insert into t_bos_applog (fid, fuserid, fopname, fopdescription, fbizappid, fbizobjid, forgid,"
				+ " foptime) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{DB.nextId(),
						info.getUserID() == null ? RequestContext.get().getCurrUserId() : info.getUserID(),
						info.getOpName(), info.getOpDescription(), info.getBizAppID(), info.getBizObjID(),
						info.getOrgID() == null ? 0L : info.getOrgID(),
						info.getOpTime() == null ? new Date() : info.getOpTime()});
	}

	@Override
	public void addBatchLog(List<AppLogInfo> infos) {
		for (AppLogInfo info : infos) {
			addLog(info);
		}
	}
}
