/*
 * Contract for navigating and querying a model's member outline: looking up or creating nodes,
 * walking parents, children, ancestors, descendants, generations and siblings, and answering
 * relationship tests against a ScopeInfo. It also exposes, through getters and setters, the
 * computing context, script builtin and script executor that go with the outline, plus lookups
 * returning the ExtOutlineNode subtype.
 */
package kd.fi.bcm.computing.datasource;

import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.ScriptExecutor;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptBuiltin;

public interface IOutline {
    /**
     * Takes dimension then number, while searchParent takes number then dimension; argument order
     * differs across these methods, so check each signature.
     */
    OutlineNode getAggNode(String dimension, String number);

    OutlineNode tryGetNode(String number);

    OutlineNode getOrCreateOutlineNode(DynamicObject member);

    OutlineNode searchParent(String number, String dimension);

    /**
     * Children come keyed by an integer in a TreeMap, so iteration follows ascending key order.
     */
    TreeMap<Integer, OutlineNode> searchChildren(String dimension, String number);

    List<OutlineNode> searchAncestors(String dimension, String number);

    List<OutlineNode> searchDescendants(String dimension, String number);

    List<OutlineNode> searchIdesc(String dimension, String number);

    List<OutlineNode> searchGeneration(String number, int generation);

    List<OutlineNode> searchSiblings(String number, int sibling);

    List<OutlineNode> searchAttribute(String dimension, String attribute, String number);

    List<OutlineNode> searchRemove(Object member1, Object member2);

    /**
     * searchProperties returns a String while isProperties takes the same four arguments and
     * returns a Boolean.
     */
    String searchProperties(String scopeScript, String number, String dimension, ScopeInfo scope);

    Boolean isMember(Object dim, ScopeInfo scope);

    Boolean isParent(String number, ScopeInfo scope);

    Boolean isIparent(String number, ScopeInfo scope);

    Boolean isAncest(String number, ScopeInfo scope);

    Boolean isIancest(String number, ScopeInfo scope);

    Boolean isChild(String number, ScopeInfo scope);

    Boolean isIchild(String number, ScopeInfo scope);

    Boolean isDescendants(String number, ScopeInfo scope);

    Boolean isIdescendant(String number, ScopeInfo scope);

    Boolean isSibling(String number, ScopeInfo scope);

    Boolean isIsibling(String number, ScopeInfo scope);

    Boolean isProperties(String scopeScript, String number, String dimension, ScopeInfo scope);

    String getModelNum();

    ComputingContext getComputingContext();

    void setComputingContext(ComputingContext computingContext);

    ScriptBuiltin getBuiltin();

    void setBuiltin(ScriptBuiltin builtin);

    ScriptExecutor getScriptExecutor();

    void setScriptExecutor(ScriptExecutor scriptExecutor);

    ExtOutlineNode tryGetExtendNode(String number);

    ExtOutlineNode getExtAggNode(String dimension, String number);
}
