/*
 * A year member of a script dimension that can resolve the previous year. PeriodUtils maps the
 * model number and this member's number to the prior year's number, which is looked up in the
 * outline and returned as a new member of the same dimension.
 */
package kd.fi.bcm.computing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

public class ScriptMemberYearNode extends ScriptMember {

    public ScriptMemberYearNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @KSMethod
    public ScriptMember lastYear() {
        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, this.number);
        // When there is no prior year, the result is null.
        if (!lastYearNumber.isPresent()) {
            return null;
        }

        OutlineNode memberNode = outline.tryGetNode(this.getDimension().getNumber() + "@" + lastYearNumber.get());
        return ScriptMember.create(memberNode.getNumber(), this.getDimension(), memberNode.getId());
    }


}
