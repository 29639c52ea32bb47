/*
 * Gathers a count and a summed time per key for aggregation parsing and for execution, and renders
 * both as JSON-like text. parseAnalyze and executeAnalyze keep a (count, total milliseconds) pair
 * per key. formatAnalysis prints a totals line, then up to ten entries by count and up to ten by
 * time. getInstance keeps one instance in the global cache.
 */
package kd.fi.bcm.computing.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class StatisticsAnalysis {
    /**
     * Filled from the global cache key in getInstance and printed as processid.
     */
    private Object processId;
    private AggStatistics aggStatistics = new AggStatistics();

    public StatisticsAnalysis(Object id) {
        this.processId = id;
    }

    class AggStatistics {
        private Map<String, Pair<Integer, Long>> execAnalysis = new HashMap<>();
        private Map<String, Pair<Integer, Long>> parseAnaysis = new HashMap<>();

        /**
         * The first call for a key stores (1, spantime), and later calls add one and the time: 120
         * then 80 gives (2, 200).
         */
        void executeAnalyze(String key, long spantime) {
            execAnalysis.compute(key, (k, v) -> {
                if (v == null) {
                    return Pair.onePair(1, spantime);
                }
                return Pair.onePair(v.p1 + 1, v.p2 + spantime);
            });
        }

        void parseAnalyze(String key, long spantime) {
            parseAnaysis.compute(key, (k, v) -> {
                if (v == null) {
                    return Pair.onePair(1, spantime);
                }
                return Pair.onePair(v.p1 + 1, v.p2 + spantime);
            });
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(formatAnalysis(parseAnaysis, "agg-parse-total"));
            // A separating comma is added only when both sections produced text.
            if (sb.length() > 0 && !execAnalysis.isEmpty()) sb.append(',');
            sb.append(formatAnalysis(execAnalysis, "agg-execute-total"));
            return sb.toString();
        }

        private String formatAnalysis(Map<String, Pair<Integer, Long>> analysis, String totalTitle) {
            // An empty map adds nothing, which also keeps the totals count above zero for the
            // average below.
            if (analysis.isEmpty()) return "";
            final StringBuilder sb = new StringBuilder();
            final Recorder<Pair<Integer, Long>> total = new Recorder<>(Pair.onePair(0, 0L));
            int top = Math.min(analysis.size(), 10);
            final Recorder<Integer> top10 = new Recorder<>(top);
            // The first pass, by count descending, sums totals over every entry but appends only
            // the first top entries.
            analysis.entrySet().stream().sorted((c1, c2) -> c2.getValue().p1 - c1.getValue().p1).forEach(i -> {
                total.setRecord(Pair.onePair(total.getRecord().p1 + i.getValue().p1, total.getRecord().p2 + i.getValue().p2));
                if (top10.getRecord() > 0) {
                    sb.append(outputFormat(i));
                    sb.append('\n');
                    top10.setRecord(top10.getRecord()-1);
                }
            });
            top10.setRecord(Math.min(analysis.size(), 10));
            // The second pass lists the top entries by total time descending, so one key can
            // appear in both lists.
            analysis.entrySet().stream().sorted((c1, c2) -> (int) (c2.getValue().p2 - c1.getValue().p2)).limit(top).forEach(i -> {
                sb.append(outputFormat(i));
                sb.append('\n');
            });
            // Drops the trailing comma of the last appended entry.
            int lastindex = sb.lastIndexOf(",");
            sb.deleteCharAt(lastindex);
            // Entries a (3, 300) and b (1, 900) give a total of 4, a spantime of "1s200ms" and an
            // average of "300ms".
            sb.insert(0, String.format("{\"%s\":%d,\"spantime\":%s,\"avg\":%s},\n",
                    totalTitle, total.getRecord().p1, msecToTime(total.getRecord().p2),
                    msecToTime(total.getRecord().p2 / total.getRecord().p1)));
            return sb.toString();
        }
    }

    private String outputFormat(Map.Entry<String, Pair<Integer, Long>> i) {
        // The average uses integer division; the count is at least 1 because every stored pair
        // starts at 1.
        return String.format("{\"agg\":%s,\"count\":%d,\"spantime\":%s,\"avg\":%s},",
                packField(i.getKey()), i.getValue().p1, msecToTime(i.getValue().p2),
                msecToTime(i.getValue().p2 / i.getValue().p1));
    }

    private static String packField(String v) {
        return "\"" + v + "\"";
    }

    @Override
    public String toString() {
        // The statistics text goes inside the data array.
        return "{\"processid\":\"" + processId + "\",\"data\":[\n"
                + aggStatistics
                + "]}";
    }

    public static StatisticsAnalysis getInstance() {
        // Returns the cached instance, and creates one with a new cache key when none is cached.
        return (StatisticsAnalysis) GlobalCacheServiceHelper.getOrLoadNode("allInOne-Statistics", () ->
                new StatisticsAnalysis(GlobalCacheServiceHelper.getOrCreateCacheKey()));
    }

    public static String msecToTime(long time) {
        String timeStr = null;
        long hour = 0;
        long minute = 0;
        long second = 0;
        long millisecond = 0;
        // Zero or negative input returns "0.0" without quotes.
        if (time <= 0)
            return "0.0";
        else {
            second = time / 1000;
            minute = second / 60;
            millisecond = time % 1000;
            // Under a minute, 456 gives "456ms" and 5020 gives "5s20ms".
            if (second < 60) {
                timeStr = (second <= 0 ? "" : second + "s") + millisecond + "ms";
            } else if (minute < 60) {
                second = second % 60;
                timeStr = minute + "m" + second + "s" + millisecond + "ms";
            } else {
                hour = minute / 60;
                minute = minute % 60;
                // 3723456 ms gives hour 1, minute 2, second 3723-3600-120=3, so "1h2m3s456ms".
                second = second - hour * 3600 - minute * 60;
                timeStr = hour + "h" + minute + "m" + second + "s" + millisecond + "ms";
            }
        }
        // The result is wrapped in double quotes.
        return packField(timeStr);
    }

    public AggStatistics getAggStatistics() {
        return aggStatistics;
    }
}
