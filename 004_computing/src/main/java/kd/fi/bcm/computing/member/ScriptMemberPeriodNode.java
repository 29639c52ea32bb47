/*
 * A period member of a script dimension that can step back to its preceding period. PeriodUtils
 * works out the prior period's number from the model number, the fiscal year in the outline's
 * computing scope and this member's number. The result is then rebuilt from the matching outline
 * node.
 */
package kd.fi.bcm.computing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

public class ScriptMemberPeriodNode extends ScriptMember {

    public ScriptMemberPeriodNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @KSMethod
    public ScriptMember lastPeriod(boolean isIncludeAdjPeriod) {
        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        // The fiscal year is the second value of the Pair stored under FY_DIM in the current
        // computing scope.
        Optional<String> lastPeriodNumber = PeriodUtils.getLastPeriod(modelNum,
                (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p2,
                this.number, isIncludeAdjPeriod);
        if (!lastPeriodNumber.isPresent()) {
            // When there is no preceding period, the result is null rather than an exception.
            return null;
        }

        // The outline key is the dimension number, then '@', then the member number.
        OutlineNode memberNode = outline.tryGetNode(this.getDimension().getNumber() + "@" + lastPeriodNumber.get());
        return ScriptMember.create(memberNode.getNumber(), this.getDimension(), memberNode.getId());
    }

    @KSMethod
    public ScriptMember lastPeriod() {
        // Adjustment periods are included by default.
        return this.lastPeriod(true);
    }


}
