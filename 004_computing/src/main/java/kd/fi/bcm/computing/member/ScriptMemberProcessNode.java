/*
 * Adds no behaviour to ScriptMember; its constructor passes name, dimension and id straight to the
 * base class.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 流程成员
 */
public class ScriptMemberProcessNode extends ScriptMember {
    public ScriptMemberProcessNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
