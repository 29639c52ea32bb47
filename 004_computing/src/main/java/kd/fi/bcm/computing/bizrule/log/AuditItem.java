/*
 * Times one keyed operation: construction records the start in milliseconds, and close passes the
 * item to the calling thread's statistics, which add the elapsed time under its key.
 */
package kd.fi.bcm.computing.bizrule.log;

public class AuditItem implements AutoCloseable {
    private long starttime = 0L;
    private String key;

    public AuditItem(String key) {
        this.key = key;
        starttime = System.currentTimeMillis();
    }

    public String getKey(){
        return key;
    }

    public long getStartTime(){
        return starttime;
    }

    @Override
    public void close() throws Exception {
        AuditLogHelper.audit(this);
    }
}
