/*
 * Exposes a temporary global cache to scripts: setCache replaces the value under a key in the
 * TemporaryCache store, getFromCache reads it back, and getCache and getCacheOf read or load a
 * value through GlobalCacheServiceHelper.getOrLoadNode, the first for scripts and the second for
 * Java callers.
 */
package kd.fi.bcm.computing.bizabout.cach;

import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;

@KSObject
public class ScriptCache implements ScriptObject {

    /**
     * 设置缓存
     *
     * @param cacheKey 缓存key
     * @param v 缓存key存储的值
     */
    @KSMethod
    public void setCache(String cacheKey, Object v){
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.TemporaryCache,cacheKey,v);
    }

    /**
     * 获取缓存值，需判断返回值是否null
     *
     * @param cacheKey 缓存key
     * @param loader 值加载器，如果从缓存中获取不到，则通过此加载器获取数据
     */
    @KSMethod
    public Object getCache(String cacheKey, ScriptFunction loader) {
        if (loader == null) {
            return getFromCache(cacheKey);
        } else {
            // With a loader, getOrLoadNode is given a supplier that calls the script function with
            // no arguments; without one, only the plain TemporaryCache lookup runs, so a miss
            // returns null.
            return GlobalCacheServiceHelper.getOrLoadNode(cacheKey,()->loader.call(new Object[]{}));
        }
    }

    /**
     * 从缓存中获取
     *
     * @param cacheKey 缓存key
     */
    @KSMethod
    public Object getFromCache(String cacheKey) {
        return GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache).getIfPresent(cacheKey);
    }
    
    public static <T> T getCacheOf(String cacheKey, GlobalCacheServiceHelper.ILoader<T> loader) {
        if (loader == null) {
            // Unlike getCache, a null loader is an error here rather than a fallback to a plain
            // lookup.
            throw new KDBizException("loader is null");
        } else {
            // The loaded node is cast unchecked to T, so a key shared with a value of another type
            // fails only when the caller uses the result.
            return (T) GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
                return loader.load();
            });
        }
    }

}
