/*
 * Keeps per-thread debug logs for business rules in the thread cache: one list of leveled entries
 * per rule id string, plus free-form text buffers under keys chosen by the caller. debug and log
 * append entries, and formatBizLogInfo later renders and empties the lists for a set of rule ids.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;

public class ScriptDebugLogInfoUtil {

    public static final String COST_PREFIX = "cost:";

    private static BizRuleDebugLogInfo newLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        return new BizRuleDebugLogInfo(level, info);
    }

    public static void debug(String ruleid, Object info) {
        addInfo(ruleid, BizRuleDebugLogInfoEnum.DEBUG, info);
    }

    public static void log(String ruleid, Object info) {
        addInfo(ruleid, BizRuleDebugLogInfoEnum.LOG, info);
    }

    /**
     * Null info is dropped. Arrays are rendered element by element with Arrays.toString, and
     * anything else with toString.
     */
    private static void addInfo(String ruleid, BizRuleDebugLogInfoEnum level, Object info) {
        List<BizRuleDebugLogInfo> infolist = ScriptDebugLogInfoUtil.getLogInfoByBizRuleId(ruleid);
        if (info != null) {
            if (info instanceof Object[]) {
                infolist.add(newLogInfo(level, Arrays.toString((Object[]) info)));
            } else {
                infolist.add(newLogInfo(level, info.toString()));
            }
        }
    }

    public static List<BizRuleDebugLogInfo> getLogInfoByBizRuleId(String ruleId) {
        // The list is created on first access and stays in the thread cache, so entries build up
        // until formatBizLogInfo clears them.
        return ThreadCache.get(ruleId, () -> new ArrayList<>());
    }

    public static String formatBizLogInfo(String bizLogTitle, Collection<Long> ruleIds) {
        StringBuilder log = new StringBuilder();
        for (Long ruleId : ruleIds) {
            List<BizRuleDebugLogInfo> logs = getLogInfoByBizRuleId(ruleId.toString());
            
            StringBuilder cost = new StringBuilder();
            // DEBUG entries are discarded and cost: entries are moved into the header. For
            // example, entries [cost:1500ms, x=1] give a header starting with cost:1500ms----
            // followed by a line x=1.
            logs.removeIf(p -> {
                if (BizRuleDebugLogInfoEnum.DEBUG == p.getLevel()) {
                    return true;
                } else if (p.getInfo() != null && p.getInfo().startsWith(COST_PREFIX)) {
                    cost.append(p.getInfo());
                    return true;
                }
                return false;
            });
            // A rule with no entries left and no cost gets no section, but its list is still
            // cleared below.
            if (!logs.isEmpty() || cost.length()>0) {
                log.append("--------------------------------");
                if (cost.length()>0)
                    log.append(cost).append("----");
                log.append(BizRuleServiceHelper.getBizRuleBaseInfo(ruleId)).append('|').append(bizLogTitle).append("------------------------\n");
                logs.forEach(l -> {
                    log.append(l.getInfo()).append('\n');
                });
            }
            logs.clear();
        }
        return log.toString();

    }

    public static void collectLog2Cache(String key, String log) {
        getLogHolder(key).append(log);
    }

    public static String getCollectLogs(String key) {
        return getLogHolder(key).toString();
    }

    /**
     * These text buffers share the thread cache with the rule lists and are keyed only by the
     * caller's key.
     */
    private static StringBuilder getLogHolder(String key) {
        return ThreadCache.get(key, StringBuilder::new);
    }

    public static void removeCollectLogs(String key) {
        ThreadCache.remove(key);
    }

}
