/*
 * Adds no behaviour to ScriptMember; its constructor passes name, dimension and id straight to the
 * base class.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 情景成员
 */
public class ScriptMemberScenarioNode extends ScriptMember {
    public ScriptMemberScenarioNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
