/*
 * Resolves the names a running script refers to: the reserved __builtin__ name, caller arguments,
 * dimension short numbers, the model's extension dimension and plain outline names. The
 * constructor wraps a ScriptBuiltin in an audit proxy and registers it on the outline before any
 * lookup. get tries arguments before the outline and throws a ScriptAnalyzeException, wrapped for
 * Rhino, when nothing matches. The short-number map is read from MemberReader once per instance
 * and reused for every later lookup.
 */
package kd.fi.bcm.computing;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.script.VarProvider;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

/**
 * 
 * 执行脚本时，提供虚拟的节点包括维度、成员、其它变量
 *
 */
public class VarProviderImpl implements VarProvider {
    
    private final OlapConnection olapConn;

    private final Map<String, Object> args;
    
    private final IOutline outline;
    
    private final ScriptBuiltin builtin;

    /**
     * Name accepted in place of the extension dimension's short number. It also sets the last flag
     * passed to ScriptDimension.create.
     */
    private static final String XDM = "XDM";

    public VarProviderImpl(OlapConnection olapConn, Map<String, Object> args,
            IOutline outline) {
        super();
        this.olapConn = olapConn;
        this.args = args;
        this.outline = outline;
        // The proxy, not the raw ScriptBuiltin, is stored and also handed to the outline, so
        // __builtin__ and the outline see the same object.
        this.builtin = (ScriptBuiltin) AuditLogHelper.proxyWithAuditEvent(new ScriptBuiltin(olapConn, args, outline),new Class[] {OlapConnection.class, Map.class, IOutline.class}, new Object[] {olapConn, args, outline});
        this.outline.setBuiltin(this.builtin);
    }
    @Override
    public Object get(String name, Object p1) {
        if(name != null) {
            if("__builtin__".equals(name)) {
                return this.builtin;
            }
            
            // The argument map must not be null. A non-null argument wins over an outline node of
            // the same name. String arguments in double quotes are unquoted, and other strings are
            // tried as outline names before being returned as they are.
            Object argValue = this.args.get(name);
            if(argValue != null) {
                if (argValue instanceof String) {
                    if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"") && ((String) argValue).endsWith("\"")) {
                        return ((String) argValue).substring(1, ((String) argValue).length() - 1);
                    }
                    return tryGetNode((String) argValue) != null ? tryGetNode((String) argValue) : argValue;
                } else {
                    return argValue;                    
                }
            }
            
            Object node = tryGetNode(name);
            if(node != null) {
                return node;
            }
        }
        // A null name also ends here, and "null" appears in the message.
        throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("不存在编码为 %s 的维度或成员，请检查后重试", "VarProviderImpl_0", "fi-bcm-computing"), name)));
    }


    private Map<String, String> shortNumber2NumberMap = null;
    private Object tryGetNode(String name) {
        Boolean isExtendFlag = Boolean.FALSE;
        if(null == this.shortNumber2NumberMap) {
            this.shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(this.outline.getModelNum());
        }
        // Short numbers map to full dimension numbers. Without a map entry, the name is checked
        // against the extension dimension: first its short number or XDM, then the context's
        // extension numbers. If neither matches, the name is used unchanged as an ordinary outline
        // name.
        String number =  this.shortNumber2NumberMap.get(name);
        if(number == null) {
            // 不是维度简码时，再判断是否为拓展维度
        	DynamicObject extendDyo = getExtendByModelNum();
        	if (extendDyo != null && (name.equals(extendDyo.getString("shortnumber")) || XDM.equals(name))) {
    			number = extendDyo.getString("number");
    			isExtendFlag = Boolean.TRUE;
    		} else if (this.outline.getComputingContext().getExtendNumbers().contains(name)) {
    			number = name;
    			isExtendFlag = Boolean.TRUE;
    		} else {
    			number = name;
    		}
        }
        OutlineNode node = null;
        ExtOutlineNode extNode = null;
        try {
        	// Extension names are looked up with tryGetExtendNode and all others with tryGetNode.
        	if (isExtendFlag.booleanValue()) {
        		extNode = this.outline.tryGetExtendNode(number);
        	} else {
        		node = this.outline.tryGetNode(number);        		
        	}
		} catch (RhinoException e) {
			// Rhino exceptions pass through unchanged so script errors keep their type. Any other
			// exception is wrapped for the script engine.
			throw e;
		} catch (Exception e1) {
			throw new WrappedException(e1);
		}
        
        if(node != null) {
            if(MetadataTypes.Dimension == node.getNodeType()) {
                return ScriptDimension.create(number, this.olapConn, this.outline);
            } else if (MetadataTypes.Member == node.getNodeType()) {
                return new AggPair(number, null);
            }
        } else if (extNode != null)  {
        	// The last argument is true only when the script used the literal name XDM, not the
        	// extension dimension's short or full number.
        	return ScriptDimension.create(number, this.olapConn, this.outline, true, XDM.equals(name));
        }
        return null;
    }
    
    private DynamicObject getExtendByModelNum(){
    	// Returns the dynamic object of the model's EXTENDS dimension, or null when the model has
    	// none. It is queried afresh for every name not found in the short-number map.
    	Long modelId = MemberReader.findModelIdByNum(this.outline.getModelNum());
    	Long dimId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.EXTENDS.getNumber());
		return dimId == null ? null : MemberReader.getDimensionDynById(dimId);
    }

}
