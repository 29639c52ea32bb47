/*
 * Times public method calls on proxied objects and reports per-thread totals. When debug mode is
 * off, proxyWithAuditEvent returns the target itself and nothing is timed. Otherwise each public
 * call opens an AuditItem, invokes the real target by reflection and closes the item in a finally
 * block, so the time is recorded whether the call returns or throws. outputAuditStatistics renders
 * the current thread's totals and then clears them.
 */
package kd.fi.bcm.computing.bizrule.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.proxy.Interceptor;

import net.sf.cglib.proxy.MethodProxy;

/**
 * @description 计算公式日志助手
 */
public class AuditLogHelper {
    public static void audit(AuditItem item) {
        AuditStatistics.current().audit(item);
    }


    /**
     * Clearing after rendering makes each report cover only calls since the previous one; with
     * nothing to report the result is the empty string.
     */
    public static String outputAuditStatistics() {
        String rs = AuditStatistics.current().toString();
        AuditStatistics.current().reSet();
        return rs;
    }

    public static void clearCurrent() {
        // Resets only in debug mode; otherwise the current thread's totals stay as they are.
        if (DebugServiceHelper.isDebugModel()) {
            AuditStatistics.current().reSet();
        }
    }


    public static <T> T proxyWithAuditEvent(Object targ, Class[] paramClazz, Object[] params) {
        if (!DebugServiceHelper.isDebugModel()) {
            return (T) targ;
        }
        Interceptor proxy = new Interceptor(targ, null) {
            @Override
            public Object intercept(Object proxyObj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
                Object rt = null;
                ReflectionUtils.makeAccessible(method);
                if (Modifier.isPublic(method.getModifiers())) {
                    // Only __getUndefinedElement and __getUndefinedProperty get their arguments
                    // appended, so each argument set is timed under its own key, e.g.
                    // Foo.__getUndefinedProperty[bar] for a Foo target.
                    String paramFormat = "__getUndefinedElement".equals(method.getName()) || "__getUndefinedProperty".equals(method.getName()) ? Arrays.toString(args) : "";
                    AuditItem item = new AuditItem((targ != null ? targ.getClass().getSimpleName() + "." + method.getName() : method.getName()) + paramFormat);
                    Throwable e = null;
                    try {
                        rt = method.invoke(targ, args);
                        } catch (Throwable e1) {
                            // Reflection wraps the target's exception in
                            // InvocationTargetException, so its cause is rethrown to give callers
                            // the original; a failure while closing the item is attached to it as
                            // suppressed.
                            e = e1 instanceof InvocationTargetException && e1.getCause() != null ? e1.getCause() : e1;
                                throw e;
                            } finally {
                                if (item != null) {
                                    if (e != null){
                                        try
                                        {
                                            item.close();
                                            }catch (Throwable e1) {
                                                e.addSuppressed(e1);
                                            }
                                    }else
                                    {
                                        item.close();
                                    }
                                }
                            }
                } else {
                    // Non-public methods run untimed, with the same unwrapping of the target's
                    // exception.
                    try {
                        rt = method.invoke(targ, args);
                    } catch (InvocationTargetException e1) {
                        throw e1.getCause() != null ? e1.getCause() : e1;
                    }
                }
                return rt;
            }
        };
        // A non-empty parameter-type array selects the createProxy overload that takes types and
        // values; null or empty uses the no-argument overload.
        if (paramClazz != null && paramClazz.length > 0) {
            return (T) proxy.createProxy(paramClazz, params);
        } else {
            return (T) proxy.createProxy();
        }
    }
}
