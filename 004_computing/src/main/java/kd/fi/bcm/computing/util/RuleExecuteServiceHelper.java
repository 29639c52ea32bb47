/*
 * Runs batches of business-rule scripts against one OLAP cube and turns script failures into
 * readable messages keyed by rule id. excuteScript4ReportParams gets a connection from
 * getOlapConnection, builds one outline and engine on it, then runs each rule of each parameter
 * set through ComputingEngine in turn. For every rule it records start and end times in the thread
 * cache. On failure, getErrMsg walks the exception's cause chain and prefers the position given by
 * the Rhino script stack. Rules that take a second or more get a cost line in the per-rule debug
 * log kept by ScriptDebugLogInfoUtil.
 */
package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.TraceLogCache;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;

public class RuleExecuteServiceHelper {


    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleExecuteServiceHelper.class);

    /**
     * Returns only failures: each failed rule id maps to its localized error text, and rules that
     * ran cleanly are absent. An empty map therefore means every non-empty script succeeded.
     * isDebug only changes how much stack trace goes into each message.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app, boolean isDebug) {
        Map<Long, String> result = new HashMap<>(16);
        // The connection is opened before the outline and engine are built on it, and the outer
        // finally closes it once the loop ends or throws.
        OlapConnection olapConnection = getOlapConnection(cube);
        olapConnection.Open();
        IOutline outline = Outline.create(olapConnection);
        ComputingEngine computingEngine = new ComputingEngine(olapConnection, outline);
        try {
            long starttime = 0L;
            for (BizRuleExecParam execParam : paramList) {
                List<Pair<Long, String>> bizRuleList = execParam.getBizRuleList();
                for (Pair<Long, String> bizRule : bizRuleList) {// 循环执行业务
                    // An id is skipped when it already failed earlier in this call or when its
                    // script is empty. An id that ran cleanly is not in result, so it runs again
                    // if a later parameter set repeats it.
                    if (result.containsKey(bizRule.p1) || StringUtils.isEmpty(bizRule.p2))
                        continue;
                    // Each rule gets a fresh context from its parameter set's common parameters,
                    // while the connection, outline and engine are shared by all rules.
                    ComputingContext ctx = ComputingContext.create(olapConnection, outline, execParam.getCommonParam());
                    Map<String, Object> args = new HashMap<>(4);
                    args.put("ctx", ctx);
                    args.put("outline", outline);
                    args.put("ruleid", bizRule.p1.toString());
                    args.put("executeType", execParam.getExecuteType());// 特殊执行类型
                    args.put("paperTemplateNumber", execParam.getPaperTemplateNumber());// 抵销模板
                    args.put("calcTypeWay", execParam.getCalcTypeWay()); // 计算模板动态
                    starttime = System.currentTimeMillis();
                    String script = bizRule.p2;
                    // Timing keys are the rule id followed by a suffix: rule 123 stores
                    // 123startTime here and 123endTime in the finally.
                    ThreadCache.put(bizRule.p1 + "startTime", starttime);
                    try {
                        TraceLogCache.put("ruleid", bizRule.p1.toString());
                        computingEngine.execute(script, args);
                        TraceLogCache.remove("ruleid");
                    } catch (Exception e) {
                        log.error("olap operator: excute script(" + script + "), result: failure, spendtime ", e);
                        // The message joins the rule's number from getBizNumber with the detailed
                        // text from the three-argument getErrMsg. The exception is caught here, so
                        // later rules still run.
                        result.put(bizRule.p1, String.format(ResManager.loadKDString("业务规则编码[%1$s],%2$s",
                            "RuleExecuteServiceHelper_0", "fi-bcm-computing"), getBizNumber(bizRule.p1), getErrMsg(e, execParam, isDebug)));
                        // When the all_in_one_thread marker is in the thread cache, the deepest
                        // cause's message also goes to this rule's debug log.
                        if (ThreadCache.exists("all_in_one_thread")) {
                            ScriptDebugLogInfoUtil.log(bizRule.p1 + "", RuleExecuteServiceHelper.getErrMsg(e));
                        }
                    } finally {
                        long endTime = System.currentTimeMillis();
                        long spendTime = endTime - starttime;
                        ThreadCache.put(bizRule.p1 + "endTime", endTime);
                        // Only slow rules log a cost line. For example, 1500 ms gives cost:1500ms,
                        // which formatBizLogInfo later moves into the rule's header. Audit
                        // statistics are added only in debug mode.
                        if (spendTime >= 1000) {
                            ScriptDebugLogInfoUtil.log(bizRule.p1 + "", ScriptDebugLogInfoUtil.COST_PREFIX + spendTime + "ms");
                            if (DebugServiceHelper.isDebugModel())
                                ScriptDebugLogInfoUtil.log(bizRule.p1 + "", AuditLogHelper.outputAuditStatistics());
                        }
                        AuditLogHelper.clearCurrent();
                    }
                }
            }
        } finally {
            olapConnection.Close();
        }
        return result;
    }

    /**
     * Same as the four-argument form with isDebug false, so messages carry full stack traces.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
        return excuteScript4ReportParams(cube, paramList, app, false);
    }

    private static String getErrMsg(Throwable e) {
        Throwable bottomEx = getBottomEx(e);
        return StringUtils.isEmpty(bottomEx.getMessage()) ? Objects.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Starts with the common parameters and a line break, then walks the cause chain from e to the
     * first RhinoException. If one is found, it adds the failing function name, the script
     * position and the deepest cause's message. Otherwise it ends with that message in debug mode,
     * or with e's message and full trace outside debug mode.
     */
    private static String getErrMsg(final Throwable e, BizRuleExecParam execParam, boolean isDebug) {
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();
        String param = execParam.getCommonParam().toString();
        sb.append(param).append(System.lineSeparator());
        if (ex == null) {
            return sb.toString();
        }
        Throwable bottomEx = getBottomEx(e);
        while (ex != null) {
            if (ex instanceof RhinoException) {
                RhinoException exception = (RhinoException) ex;
                ScriptStackElement scriptStackElement = null;
                String bottomMessage = getBottomMessage(bottomEx);
                // Messages carrying this engine marker get an extra hint: member numbers that
                // contain operators should use the v-function form.
                if (StringUtils.isNotEmpty(bottomMessage) && bottomMessage.contains("#DragonEngineException1000")) {
                    bottomMessage = bottomMessage + ResManager.loadKDString("成员编码中存在运算符号的请使用带v函数的写法", "ScriptBuiltin_42", "fi-bcm-computing");
                }
                if (exception.getScriptStack() != null && exception.getScriptStack().length > 0) {
                    if (StringUtils.isNotEmpty(exception.getScriptStack()[0].functionName)) {
                        sb.append(String.format(ResManager.loadKDString("%s函数执行失败", "RuleExecuteServiceHelper_1", "fi-bcm-computing"), exception.getScriptStack()[0].functionName)).append(",");
                    }
                    // The first frame supplies the function name and the last frame supplies the
                    // position. For example, frames [calc at rule.js:5, main at rule.js:12] give
                    // the calc failure text and then at rule.js:12.
                    scriptStackElement = exception.getScriptStack()[exception.getScriptStack().length - 1];
                    sb.append(String.format("at %s:%s", scriptStackElement.fileName, scriptStackElement.lineNumber)).append(System.lineSeparator()).append(bottomMessage);
                } else {// 控制台异常
                    // Without a script stack, as for console errors, the position comes from the
                    // exception's own source name and line.
                    sb.append(String.format("at %s:%s", ((RhinoException) ex).sourceName(), ((RhinoException) ex).lineNumber())).append(System.lineSeparator()).append(bottomMessage);
                }
                if (!isDebug) {// 非调试模式，需要栈信息
                    sb.append(System.lineSeparator()).append(ThrowableHelper.toString(e));
                }
                break;
            }
            ex = ex.getCause();
        }
        if (ex != null) {
            return sb.toString();
        }
        // 非控制台
        if (isDebug) {
            sb.append(getBottomMessage(bottomEx));
        } else {
            sb.append(e.getMessage()).append(System.lineSeparator()).append(ThrowableHelper.toString(e));
        }
        return sb.toString();
    }

    private static String getBottomMessage(Throwable bottomEx) {
        return StringUtils.isEmpty(bottomEx.getMessage()) ? ThrowableHelper.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Returns the last throwable in the cause chain: A caused by B caused by C gives C. When there
     * is no cause, e itself is returned.
     */
    private static Throwable getBottomEx(Throwable e) {
        Throwable bottomEx = e.getCause();
        while (bottomEx != null) {
            if (bottomEx.getCause() == null) {
                break;
            }
            bottomEx = bottomEx.getCause();
        }
        return bottomEx == null ? e : bottomEx;
    }

    /**
     * 获取业务规则编号
     *
     * @param bizRuldId
     * @return
     */
    private static String getBizNumber(long bizRuldId) {
        // Memoized per thread under getBizNumber: plus the id, so repeated failures of one rule
        // load the number once.
        return ThreadCache.get("getBizNumber:" + bizRuldId, () -> {
            DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingleFromCache(bizRuldId, "bcm_bizruleentity", "number");
            return bizRuleObj.getString("number");
        });
    }

    public static OlapConnection getOlapConnection(String cube) {
        return getOlapConnection(cube, false);
    }

    /**
     * isNestedOpenClose is passed only to the connection serial lookup. A stored password with the
     * OlapPwd_ prefix has the prefix stripped and the rest AES-decrypted; any other value is used
     * as is.
     */
    public static OlapConnection getOlapConnection(String cube, boolean isNestedOpenClose) {
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(cube, isNestedOpenClose));
        String password = OlapConstant.getConnectMsg(cube).getPassword();
        if (password.startsWith("OlapPwd_")) {
            String subPwd = password.substring("OlapPwd_".length());
            password = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
        }
        conn.setUserName(OlapConstant.getConnectMsg(cube).getUsername());
        conn.setPassword(password);
        return conn;
    }

}
