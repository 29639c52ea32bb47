/*
 * Creates input handlers by key and caches them. A key is a dimension number or one of the money
 * kinds CommonMoney and ConvertMoney. invokeHandler first looks under the plain key, then under a
 * key extended with model id, scenario, year and period. On a miss it builds a handler on a cloned
 * context, initialises it, and caches it under the extended key if the handler asks for version
 * isolation, or under the plain key otherwise. Each proxy instance keeps its own cache, since
 * getInstance always returns a new one.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.inputReader.handler.AccountInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.CommonInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ConvertInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.DefaultInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.EntityInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

import org.apache.http.client.utils.CloneUtils;

class InputHandlerProxy {
    private final Map<String, IInputHandler> dim2handlerMap = new HashMap<>(16);

    static InputHandlerProxy getInstance() {
        return new InputHandlerProxy();
    }

    public IInputHandler invokeHandler(AdjustOperationContext ctx, String key) {
        // The plain key is checked first, so a handler cached without isolation is reused for
        // every scenario, year and period this proxy serves.
        IInputHandler iInputHandler = dim2handlerMap.get(key);
        if (iInputHandler != null) return iInputHandler;
        String specialKey = packMergeCacheKey(key, Long.toString(ctx.getModelId()), ctx.getScenariodNum(), ctx.getFyNum(), ctx.getPeriodNum());
        iInputHandler = dim2handlerMap.get(specialKey);
        if (iInputHandler != null) return iInputHandler;

        iInputHandler = getInputHandler(ctx, key);
        // Initialisation happens before caching, so every handler taken from the map has already
        // loaded its data.
        iInputHandler.initInputHandler();
        // Handlers that report needInsulateVer, such as the convert money handler, get one
        // instance per model, scenario, year and period.
        if (iInputHandler.needInsulateVer()) {
            dim2handlerMap.put(specialKey, iInputHandler);
        } else {
            dim2handlerMap.put(key, iInputHandler);
        }
        return iInputHandler;
    }

    /**
     * For example, Account, 1, S1, FY2, P3 joins to Account_1_S1_FY2_P3.
     */
    public static String packMergeCacheKey(String dim, String eleNum, String scenario, String year, String period) {
        return new StringJoiner("_").add(dim).add(eleNum).add(scenario).add(year).add(period).toString();
    }

    private IInputHandler getInputHandler(AdjustOperationContext ctx, String key) {
        try {
            // Every handler receives a clone of the context rather than the caller's object. A
            // clone failure is rethrown as IllegalStateException.
            ctx = CloneUtils.cloneObject(ctx);
            switch (key) {
                case "Entity":
                    return new EntityInputDimMemberHandler(ctx);
                case "Account":
                    return new AccountInputDimMemberHandler(ctx);
                case "CommonMoney":
                    return new CommonInputMoneyHandler(ctx);
                case "ConvertMoney":
                    return new ConvertInputMoneyHandler(ctx);
                default:
                    // Any key missing from the number map still yields a handler, so invokeHandler
                    // never returns null for an unknown dimension.
                    if (!ctx.getSctx().getNumberMap().containsKey(key)) {
                        // 维度不存在时返回空处理器
                        return new EmptyInputHandler(ctx);
                    } else {
                        return new DefaultInputDimMemberHandler(ctx, key);
                    }
            }
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
