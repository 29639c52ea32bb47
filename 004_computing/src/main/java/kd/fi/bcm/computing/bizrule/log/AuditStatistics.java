/*
 * Keeps timing totals per operation key for the calling thread: each audited item adds one call
 * and its elapsed milliseconds to its key's entry, and toString renders the entries that took
 * time. Each thread gets its own instance from the thread local, so current() never hands two
 * threads the same map.
 */
package kd.fi.bcm.computing.bizrule.log;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

public class AuditStatistics implements Closeable {

    private final static ThreadLocal<AuditStatistics> auditThreadLocals = ThreadLocals.create(AuditStatistics::new);

    private Map<String, SatisticsData> auditMap = new HashMap<String, SatisticsData>(8);

    public static AuditStatistics current() {
        return auditThreadLocals.get();
    }

    public void audit(AuditItem item) {
        auditMap.computeIfAbsent(item.getKey(), k -> new SatisticsData()).analysis(item);
    }

    public void reSet() {
        auditMap.clear();
    }

    @Override
    public void close() throws IOException {
        this.reSet();
    }

    @Override
    public String toString() {
        if (auditMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("profile analysis \n");
        sb.append("{ \n");
        boolean isOutput = false;
        for (Map.Entry<String, SatisticsData> e : auditMap.entrySet()) {
            // Entries whose total is 0 ms are left out; if every entry is, the result is the empty
            // string.
            if (e.getValue().cost > 0) {
                sb.append("     " + e.getKey() + e.getValue() + ",\n");
                isOutput = true;
            }
        }
        if (isOutput) {
            // Drops the trailing comma and newline left by the last entry.
            sb.setLength(sb.length() - 2);
        }
        sb.append("} \n");
        return isOutput ? sb.toString() : "";
    }

    private static class SatisticsData {
        private int times = 0;
        private long cost = 0;

        void analysis(AuditItem item) {
            times++;
            cost = cost + (System.currentTimeMillis() - item.getStartTime());
        }

        @Override
        public String toString() {
            // times is at least 1 because an entry is created only right before analysis; the
            // average uses integer division, e.g. 4 calls costing 10 ms give t/p:2ms.
            return String.format("[times:%d,cost:%s,t/p:%s]", times, cost + "ms", cost / times + "ms");
        }
    }
}
