package kd.fi.bcm.computing.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;

import org.apache.commons.io.IOUtils;

public class JavaScriptLoader {

    /**
     * The script is read from the classpath once, when the singleton is built.
     */
    private final ScriptInfo jscontent = new SimpleScriptInfo("biz_rule.js", getStringFromResources("js/biz_rule.js"));

    private JavaScriptLoader() {
    }

    public ScriptInfo getBizRuleScript() {
        return jscontent;
    }

    /**
     * The holder idiom defers loading until getInstance is first called, and the class loader
     * makes that load thread-safe.
     */
    private static class JavaScriptLoaderHolder {
        private final static JavaScriptLoader holder = new JavaScriptLoader();
    }

    public final static JavaScriptLoader getInstance() {
        return JavaScriptLoaderHolder.holder;
    }

    public static String getStringFromResources(String path) {
        // A missing resource gives a null stream, which fails inside IOUtils rather than with the
        // message below.
        InputStream in = JavaScriptLoader.class.getClassLoader().getResourceAsStream(path);
        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            // Every read failure reports the same message, whatever path was asked for.
            throw new RuntimeException("load biz-rule.js failed!");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public List<ScriptInfo> getDefImportScript(String modelNumber) {
        return BizRuleServiceHelper.getDefImportScript(modelNumber);
    }
}
