/*
 * Runs a business-rule JavaScript snippet against an OLAP connection and returns whatever the
 * script yields. Each execute call first gives the shared outline a computing context and the
 * executor. It then assembles the scripts: the common rule script, the model's default imports
 * when a context was passed, and the caller's script last. All of them run in one executor
 * session. Failures are logged and rethrown, mostly as RuntimeException with a localized message,
 * and the finally block closes the session and logs the rule or script with its arguments.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.util.SimpleScriptInfo;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.threadlocal.ThreadLocalFactory;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.JavaScriptLoader;
import kd.fi.bcm.computing.datasource.Outline;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

/**
 * 脚本引擎、计算服务入口。.
 */
public class ComputingEngine {
    private final OlapConnection olapConnection;

    /**
     * Shared with the script variable provider and given a new computing context and executor on
     * every execute call, so one engine's outline reflects only its latest run.
     */
    private final IOutline outline;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ComputingEngine.class);

    /**
     * Builds a default Outline over the same connection.
     */
    public ComputingEngine(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        this.outline = new Outline(olapConnection);
    }

    /**
     * Lets the caller supply the outline, which execute will mutate.
     */
    public ComputingEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * Takes the context from the "ctx" argument; when it is absent, a fresh context with default
     * common parameters is created and stored on the outline instead.
     */
    private void initComputingContext4Outline(Map<String, Object> args) {
        outline.setComputingContext((ComputingContext) args.get("ctx"));
        if (outline.getComputingContext() == null) {
            ComputingContext context =
                ComputingContext.create(olapConnection, outline, new BizRuleExecParam(null).getCommonParam());
            outline.setComputingContext(context);
        }
    }

    /**
     * 执行脚本内容，获取计算数据。.
     *
     * @param script 脚本内容
     * @param args
     *            脚本参数，可含计算上下文(ctx)与规则id(ruleid)
     * @return 脚本执行结果
     */
    public <T> T execute(String script, Map<String, Object> args) {
        log.startWatch();
        ScriptExecutor executor = ScriptExecutor.create();
        // Replaces the executor with a proxy from AuditLogHelper, built with constructor values of
        // the thread's context class loader and false; every later call in this method goes
        // through that proxy.
        executor = (ScriptExecutor) AuditLogHelper.proxyWithAuditEvent(executor,
            new Class[] {ClassLoader.class, boolean.class},
            new Object[] {Thread.currentThread().getContextClassLoader(), false});

        // Must precede the VarProvider creation, since the provider and the imported scripts use
        // the outline this call configures.
        initComputingContext4Outline(args);

        VarProvider varProvider = new VarProviderImpl(olapConnection, args, outline);
        outline.setScriptExecutor(executor);
        List<ScriptInfo> scriptInfos = new ArrayList<>();
        ScriptInfo bizRuleScript = JavaScriptLoader.getInstance().getBizRuleScript();
        scriptInfos.add(bizRuleScript);
        // Checks the caller's map, not the outline: when "ctx" was not passed, the default imports
        // are skipped even though a context was just created.
        List<ScriptInfo> defImportScript = (ComputingContext) args.get("ctx") == null
            ? new ArrayList<ScriptInfo>(0) : JavaScriptLoader.getInstance().getDefImportScript(outline.getModelNum());
        scriptInfos.addAll(defImportScript);
        // The caller's script runs last, after the rule library and imports, under a name taken
        // from the rule id or "main.js".
        scriptInfos.add(new SimpleScriptInfo(getRuleName(args), script));
        executor.init(ctx -> {
            ctx.setVarProvider(varProvider);

            ctx.require(new String[] {"kd.fi.bcm.business.journal.KJournal"});
            ctx.setLimit(ScriptConfig.getTimeOut(), ScriptConfig.getDebugTimeOut(), -1L, 100000);
        });

        try {
            // Rejects a run while another script context is active on this thread.
            if (KContext.get() != null) {
                throw new KDBizException("exist nest script execute in cunrrent thread.");
            }
            executor.begin();
            ((Context) executor.getContext()).getWrapFactory().setJavaPrimitiveWrap(false);

            // Runs all collected scripts in order and returns the executor's result unchecked, so
            // a wrong T surfaces as a ClassCastException at the caller.
            return (T) executor.exec(scriptInfos.toArray(new ScriptInfo[0]));
        } catch (RhinoException re) {
            log.error(ResManager.loadKDString("业务规则脚本执行异常：", "ComputingEngine_4", "fi-bcm-computing", new Object[0]), re);
            throw re;
        } catch (ClassCastException e1) {
            log.error(e1);
            throw new RuntimeException(
                ResManager.loadKDString("脚本或者传参错误：请确认相关维度成员是否存在。", "ComputingEngine_0", "fi-bcm-computing", new Object[0]), e1);
        } catch (ScriptAnalyzeException e3) {
            log.error(e3);
            throw new RuntimeException(
                String.format(ResManager.loadKDString("脚本解析出错：%s", "ComputingEngine_2", "fi-bcm-computing", new Object[0]), e3), e3);
        } catch (ArrayIndexOutOfBoundsException e5) {
            log.error(e5);
            // Reports missing function arguments only when the frame just below the throwing one
            // is matchMethodInfo; any other index error is wrapped unchanged.
            if (e5.getStackTrace() != null && e5.getStackTrace().length > 1
                && e5.getStackTrace()[1].getMethodName().equals("matchMethodInfo")) {
                throw new KDBizException(
                    ResManager.loadKDString("函数或方法缺少参数", "ComputingEngine_6", "fi-bcm-computing", new Object[0]));
            }
            throw new RuntimeException(e5);
        } catch (Exception e4) {
            log.error(e4);
            throw new RuntimeException(
                String.format(ResManager.loadKDString("OLAP 操作失败，%s", "ComputingEngine_3", "fi-bcm-computing", new Object[0]),
                    e4.getMessage()),
                e4);
        } finally {
            // Ends the executor session and leaves the script environment whether execution
            // succeeded or threw.
            executor.end();
            KContextEnv.exit();
            // With a "ruleid", the log shows the rule's stored base info rather than the raw
            // script text.
            String ruleScript = args.get("ruleid") != null
                ? BizRuleServiceHelper.getBizRuleBaseInfo(Long.parseLong(args.get("ruleid").toString())) : script;
            log.info(String.format("%s,执行脚本[%s],%s耗时", ThreadLocalFactory.getThreadLocalOprt(), ruleScript, args));
        }
    }

    /**
     * The rule id is parsed from the argument's string form, so a non-numeric value throws
     * NumberFormatException; this call runs before the try block, so that error is not translated.
     */
    private String getRuleName(Map<String, Object> args) {
        return args.get("ruleid") != null
            ? BizRuleServiceHelper.getBizRuleName(Long.parseLong(args.get("ruleid").toString())) + ".js" : "main.js";
    }

}
