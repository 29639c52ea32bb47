/*
 * Runs a multi-report export as a scheduled background task. It deserializes the export service
 * passed under "service", gives it a progress consumer that also stops the task once a stop is
 * requested, runs the Excel export and, when needed, zips the files or rebuilds the output as INI
 * or XML. Unless the service is a NewReportMultiPrintService, each resulting URL is saved as a
 * bcm_exporturllist record carrying file name, user, times, log message and model. The run ends by
 * sending success, URLs, message and the service's file details back through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class ReportMultiExportTask extends AbstractTask {

    /**
     * Shared watch logger; errors thrown during the export are logged here.
     */
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Holds the total report count so a failed run can still mark every sheet complete.
        Recorder<Integer> times = new Recorder<>(0);
        Recorder<ReportMultiExportService> serviceRecord = new Recorder<>(null);
        String reportMultiExportTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMultiExportTask_0", "fi-bcm-formplugin", new Object[0]);
        this.feedbackProgress(0, reportMultiExportTask_0, null);
        List<String> data = new ArrayList<>(16);
        String message = "";
        boolean success = true;
        // Captured before the export starts and saved as each record's createdate, while
        // modifydate is taken at save time.
        Date beginTime = TimeServiceHelper.now();
        try {
            if (isStop()) {
                stop();
            }
            // Without a "service" parameter nothing is exported and data stays empty.
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                ((Recorder) serviceRecord).setRecord(ObjectSerialUtil.deSerializedBytes(serviceStr));
                //写一个消费者函数，然后put进去
                Consumer<Integer> fillback_consumer = r -> {
                    if (isStop()) {
                        this.feedbackProgress(100, reportMultiExportTask_0, null);
                        stop();
                    } else {
                        this.feedbackProgress(r, reportMultiExportTask_0, null);
                    }
                };
                serviceRecord.getRecord().setTaskConsumer(fillback_consumer);
                // initService runs before the size is read so tempReportInfo is ready for getSize.
                serviceRecord.getRecord().initService();
                times.setRecord(serviceRecord.getRecord().tempReportInfo.getSize());
                //如果是打包下载的话，就先生成文件再打到一个压缩文件里面，否则就直接读文件。
                if (serviceRecord.getRecord().isPackDownload) {
                    // When packing, the export's own return value is dropped and the zip paths
                    // from zipFiles replace it.
                    serviceRecord.getRecord().doExport_Excels();
                    data.addAll(serviceRecord.getRecord().zipFiles(""));
                } else {
                    data = serviceRecord.getRecord().doExport_Excels();
                }
                if (serviceRecord.getRecord().isJQExport) {
                    //如果导出格式为INI，导出INI文件并重新打包
                    if (serviceRecord.getRecord().isExportINI) {
                        serviceRecord.getRecord().doMultiExport_IniFile();
                        // Clearing makes the rebuilt zip the only result; when both INI and XML
                        // are set, the XML zip is what remains.
                        data.clear();
                        data.addAll(serviceRecord.getRecord().zipFiles(""));
                    }
                    if (serviceRecord.getRecord().isExportXml) {
                        serviceRecord.getRecord().doExport_Xml();
                        data.clear();
                        data.addAll(serviceRecord.getRecord().zipFiles(""));
                    }
                }
            }
        } catch (Exception e) {
            //不管什么情况，都让进度条完成
            serviceRecord.getRecord().setCompleteSheet(new AtomicInteger(times.getRecord()));
            // Failure is reported through the message and success flag instead of rethrowing, so
            // records and the result are still produced.
            success = false;
            // An unsupported spread JSON cause supplies the user-facing message; other
            // failures are logged and report their own message.
            if (e.getCause() instanceof UnSupportSpreadJsonException) {
                message = e.getCause().getMessage();
            } else {
                message = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            log.error(e);
        }

        // Print runs skip the URL records; only exports store them.
        if (!(serviceRecord.getRecord() instanceof NewReportMultiPrintService)) {
            List<DynamicObject> urlDys = new ArrayList<>(16);
            HashMap<String, String> fileNameMap = serviceRecord.getRecord().getFileNm2UrlMap();
            for (String url : data) {
                DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
                urlDy.set("url", url);
                //如果到这里是打包下载，则文件名就是包名，否则是处理前的文件名
                if (serviceRecord.getRecord().isPackDownload || serviceRecord.getRecord().isJQExport) {
                    urlDy.set("filename", serviceRecord.getRecord().getZipFileName() + ".zip");
                } else {
                    if (getKey(fileNameMap, url) != null) {
                        //在文件名中插入时间戳
                        urlDy.set("filename", getKey(fileNameMap, url).replace(".", DateTimeUtils.format(new Date(), "_yyyy_MM_dd_mm_ss") + "."));
                    } else {
                        urlDy.set("filename", getKey(fileNameMap, url));
                    }
                }
                urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                urlDy.set("createdate", beginTime);
                urlDy.set("modifydate", TimeServiceHelper.now());
                // The page source enum's index is stored as text in the type field.
                urlDy.set("type", Integer.toString(serviceRecord.getRecord().getPageSourceEnum().getIndex()));
                // Each record gets the same message: empty on success, the error text on failure.
                urlDy.set("log", message);
                urlDy.set("model", serviceRecord.getRecord().getModelId());
                urlDys.add(urlDy);
            }
            // All records are saved in one batch call after the loop.
            SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", String.valueOf(success));
        result.put("data", data);
        result.put("message", message);
        result.put("fileNm2OrgMap", serviceRecord.getRecord().fileNm2OrgMap);
        result.put("zipName", serviceRecord.getRecord().getZipFileName());
        // File names and ineffective organizations are sent as comma-joined strings, not lists.
        result.put("fileList", serviceRecord.getRecord().getFileList().stream().collect(Collectors.joining(",")));
        result.put("noEffOrgs", serviceRecord.getRecord().getNoEffectiveOrg().stream().collect(Collectors.joining(",")));
        log.warn("multiexport---------task----------" + String.join(",", data) + TimeServiceHelper.now());
        this.feedbackCustomdata(result);
    }

    /**
     * Plain overrides that only delegate to AbstractTask.
     */
    @Override
    protected boolean isStop() {
        return super.isStop();
    }

    @Override
    public void stop() throws KDException {
        super.stop();
    }

    @Override
    protected void checkIsStop() {
        super.checkIsStop();
    }

    /**
     * Reverse lookup by value: scans every entry and returns the key of the last match in
     * iteration order, or "" when nothing matches. For {"a.xlsx"→"u1"} and "u1" it returns
     * "a.xlsx".
     */
    public static String getKey(HashMap<String, String> map, String value) {
        String mapKey = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                mapKey = entry.getKey();
            }
        }
        return mapKey;
    }
}
