/*
 * Base for script-visible dimensions and members keyed by a number. It supplies the
 * case-insensitive equality and ordering scripts rely on, the fallback for unknown properties, and
 * a check of names against the extension numbers in the outline's computing context. Subclasses
 * provide the outline through getOutline.
 */
package kd.fi.bcm.computing;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

import org.mozilla.javascript.WrappedException;

@KSObject
abstract class ScriptNode implements ScriptComparable, ScriptObject {
    
    protected String number;
    
    protected ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }
    
    /**
     * 获取当前Dimension或Member所在的模型轮廓信息
     * @return
     */
    protected abstract IOutline getOutline();
    
    
    
    /**
     * Only the exact, case-sensitive name "number" is answered. Every other name, null included,
     * throws a WrappedException around UnsupportedOperationException.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if(propertyName != null 
                && !propertyName.isEmpty()
                && propertyName.equals("number")) {
            return this.number;
        }
        throw new WrappedException(
                new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, propertyName)));
    }
    
    @Override
    public boolean equals(Object obj) {
        String other;
        // Accepts another node or a plain String, so a member can be compared directly with a
        // number literal.
        if (obj instanceof ScriptNode) {
            other = ((ScriptNode) obj).number;
        } else if (obj instanceof String) {
            other = (String) obj;
        } else {
            return false;
        }
        
        return this.number.equalsIgnoreCase(other);
    }

    @Override
    public int scriptCompareTo(Object o) {
        // Objects that are neither nodes nor strings compare as -1.
        String other;
        if (o instanceof ScriptNode) {
            other = ((ScriptNode) o).number;
        } else if (o instanceof String) {
            other = (String) o;
        } else {
            return -1;
        }
        
        return this.number.compareToIgnoreCase(other);
    }

    @Override
    public String toString() {
        return number;
    }
    
     public Boolean checkIsExtDimension(String number) {
    	// A null extension set throws a failed-to-get error. A number missing from the set throws
    	// a not-found error, which names the extension member's dimension number when this is an
    	// extension member and this node's own number otherwise.
    	Set<String> extendNumbers = this.getOutline().getComputingContext().getExtendNumbers();
        if (extendNumbers != null) {
        	if (!extendNumbers.contains(number)) {
        		String showNumber = getNumber();
        		if (this instanceof ScriptMemberExtDimensionNode) {
        			showNumber = ((ScriptMemberExtDimensionNode)this).getDimension().number; 
        		}
                throw new WrappedException(new ScriptAnalyzeException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员", "ScriptDimension_6", "fi-bcm-computing"), showNumber, number)));
            }
        	return Boolean.TRUE;
        } 
        throw new WrappedException(new ScriptAnalyzeException(ResManager.loadKDString("获取拓展维度字段失败", "ScriptMember_1", "fi-bcm-computing")));
    }

}
