/*
 * Scheduled task that deletes the rows of bcm_error_log created more than two months ago whose
 * biztype is either the back or the audit description from AdjustCheckServiceHelper.
 */
package kd.fi.bcm.business.adjust.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;

public class AdjustOlapLogClearTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AdjustOlapLogClearTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {

        // The cutoff is now minus two months in the server's default time zone. minusMonths clamps
        // to a valid day, so a run at 30 April 10:00 in a non-leap year gives 28 February 10:00.
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);

        QFilter qFilter = new QFilter("createtime","<",Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        qFilter.and("biztype","in", Arrays.asList(AdjustCheckServiceHelper.getBackDesc(),AdjustCheckServiceHelper.getAuditDesc()));

        // context and paramMap are not read; the delete depends only on this filter.
        DeleteServiceHelper.delete("bcm_error_log",qFilter.toArray());

    }
}
