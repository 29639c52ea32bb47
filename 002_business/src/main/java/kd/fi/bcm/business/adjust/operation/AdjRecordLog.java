/*
 * Tracks the progress of one adjustment operation (total and success counts, status, error and
 * warning messages) and mirrors it into a loaded DynamicObject record. Each save also refreshes
 * the thread helper's cache. Counters are atomic and the message lists are copy-on-write, so
 * parallel record handlers can report at the same time. Every mutator calls update: status changes
 * save at once, while the other changes are throttled.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjRecordLog {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjRecordLog.class);
    private DynamicObject record;
    /**
     * Text placed before the joined messages in failedlog; it stays empty unless loadRecord
     * receives a non-null sign.
     */
    private String specicalLogSign = "";
    /**
     * Counts the throttled update calls since the last save.
     */
    private final AtomicInteger index = new AtomicInteger(0);
    private final AtomicInteger count = new AtomicInteger(0);
    private final AtomicInteger successConut = new AtomicInteger(0);
    private int status;
    private final List<String> errorMsgs = new CopyOnWriteArrayList<>();
    private final List<String> warningMsgs = new CopyOnWriteArrayList<>();

    public AtomicInteger getSuccessConut() {
        return successConut;
    }

    /**
     * Only count and status are read back from the record; the success count and the messages keep
     * their in-memory values.
     */
    public void loadRecord(DynamicObject record) {
        this.record = record;
        this.count.set(record.getInt("count"));
        this.status = record.getInt("status");
    }

    public void loadRecord(DynamicObject record, String specicalLogSign) {
        loadRecord(record);
        if (specicalLogSign != null) {
            this.specicalLogSign = specicalLogSign;
        }
    }

    public DynamicObject getRecord() {
        return record;
    }

    public void addSuccessCount() {

        this.successConut.incrementAndGet();

        update(false);
    }

    public void setCount(int count) {

        this.count.set(count);

        update(false);
    }

    public void addCount() {

        this.count.incrementAndGet();

        update(false);
    }

    public int getCount() {
        return this.count.get();
    }

    public void setSuccessConut(int successConut) {

        this.successConut.set(successConut);

        update(false);
    }

    public void addErrorMsg(String errorMsg) {

        // The marker tags errors in the joined log, and endLog treats any error message as a
        // failed run.
        this.errorMsgs.add("/**ERROR**/" + errorMsg);

        update(false);
    }

    public void addWarningMsg(String errorMsg) {

        this.warningMsgs.add(errorMsg);

        update(false);
    }

    public void setStatus(int status) {

        this.status = status;

        update(true);
    }


    public void startLog() {
        this.setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        update(true);
    }

    public void endLog() {
        // The run ends in error status if even one error was recorded, however many records
        // succeeded.
        this.setStatus(errorMsgs.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() : AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
        update(true);
        log.error(String.format("specicalLogSign : %s;errormsg : %s;warning : %s", specicalLogSign, this.errorMsgs,this.warningMsgs));
    }

    public void update() {

        update(true);
    }

    private void update(boolean autoUpdate) {


        int successCountCopy = this.successConut.get();
        // The threshold is min(50, successCount×0.1). With 100 successes it is 10, so every 10th
        // throttled call saves; with 0 successes it is 0, so every call saves.
        if (record != null && (autoUpdate || this.index.incrementAndGet() >= Math.min(50, successCountCopy * 0.1))) {
            int countCopy = this.count.get();
            record.set("status", this.status);
            record.set("count", countCopy);
            record.set("successcount", successCountCopy);

            // Once finished, the error count is total minus successes; while running, it is the
            // number of error messages collected so far.
            if (AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() == this.status || AdjustOperationStatusEnum.ERRORSTATUS.getStatus() == this.status) {
                record.set("errorcount", countCopy - successCountCopy);
            } else {
                record.set("errorcount", this.errorMsgs.size());
            }

            List<String> msgList = new ArrayList<>(this.warningMsgs);
            msgList.addAll(this.errorMsgs);

            // Warnings come first and errors after, all joined with ";" behind the sign prefix.
            record.set("failedlog", this.specicalLogSign.concat(String.join(";", msgList)));

            AdjustOperationThreadHelper.updateAdjLogCache(record);
            SaveServiceHelper.update(record);
            this.index.set(0);
        }
    }

    /**
     * The failed count is derived from the counters rather than from the number of error messages.
     */
    public int getFailedCount() {
        return this.count.get() - this.successConut.get();
    }
}
