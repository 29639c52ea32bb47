/*
 * Script bindings that resolve a name first from the caller's argument map and then from the model
 * outline. Dimension names become ScriptDimension objects and member names become AggPair values.
 * Resolved names are stored in a bounded cache of 200 entries, which containsKey checks before
 * asking the outline again. Anything still unknown falls back to the ordinary SimpleBindings map.
 */
package kd.fi.bcm.computing;

import java.util.Map;

import javax.script.SimpleBindings;

import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

public class ScriptObjectBindings extends SimpleBindings {
    
    private final OlapConnection olapConn;

    private final Map<String, Object> args;
    
    private final IOutline outline;

    public ScriptObjectBindings(OlapConnection olapConn, Map<String, Object> args,
            IOutline outline) {
        super();
        this.olapConn = olapConn;
        this.args = args;
        this.outline = outline;
    }
    
    public OlapConnection getOlapConn() {
        return olapConn;
    }
    
    public Map<String, Object> getArgs() {
        return args;
    }
    
    public IOutline getOutline() {
        return outline;
    }
    
    private final BindingsCache<String, Object> mapperCache = new BindingsCache<String, Object>(200);
    
    @Override
    public boolean containsKey(Object key) {
        // Non-String keys report false. A null key goes on to SimpleBindings, which rejects null
        // keys with a NullPointerException.
        return (key == null || key instanceof String) && contains((String) key);
    }

    private boolean contains(String key) {
        if (key != null) {
            
            if (this.args != null && this.args.containsKey(key)) {
                return true;
            }
            
            if (this.mapperCache.containsKey(key)) {
                return true;
            }
            
            Object node = tryGetNode(key);
            if (node != null) {
                this.mapperCache.put(key, node);
                return true;
            }
        }
        return super.containsKey(key);
    }
    

    @Override
    public Object get(Object key) {
        if (key instanceof String) {
            return getByString((String) key);
        }
        return null;
    }
    
    private Object getByString(String name) {
        if (this.args != null && this.args.containsKey(name)) {
            Object argValue = this.args.get(name);
            if (argValue instanceof String) {
                // A value at least two characters long and wrapped in double quotes is returned
                // without them, so the quoted value "ab" yields ab. Any other string is tried as
                // an outline name and returned unchanged when the outline has no such node.
                if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"") && ((String) argValue).endsWith("\"")) {
                    return ((String) argValue).substring(1, ((String) argValue).length() - 1);
                }
                return tryGetNode((String) argValue) != null ? tryGetNode((String) argValue) : argValue;
            }
            if (argValue != null) {
                // Non-string values are remembered in the cache. Null values are returned but not
                // cached.
                this.mapperCache.put(name, argValue);
            }
            return argValue;
        }
        
        Object argValue = tryGetNode(name);
        if (argValue != null) {
            this.mapperCache.put(name, argValue);
            return argValue;
        }
        
        return super.get(name);
    }
    
    private Object tryGetNode(String name) {
        // A dimension node becomes a new ScriptDimension and a member node an AggPair with a null
        // second part. Other node types, or no node at all, give null.
        OutlineNode node = this.outline.tryGetNode(name);
        if (node != null) {
            if(MetadataTypes.Dimension == node.getNodeType()) {
                return ScriptDimension.create(name, this.olapConn, this.outline);
            } else if (MetadataTypes.Member == node.getNodeType()) {
                return new AggPair(name, null);
            }
        }
        return null;
    }
}
