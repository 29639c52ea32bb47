package kd.bos.log.api;

import java.util.List;

/**
 * Stand-in of the host's application log service (see kd.bos.log.service.LogServiceImpl).
 */
public interface ILogService {

	void addLog(AppLogInfo logInfo);

	void addBatchLog(List<AppLogInfo> logInfos);
}
