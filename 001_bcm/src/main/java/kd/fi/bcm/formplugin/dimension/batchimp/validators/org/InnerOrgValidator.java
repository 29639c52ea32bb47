package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * An org is an inner org ("isinnerorg") or an outer org ("isouterorg"), not both: it goes into the
 * intercompany dimension under ICEntity or under ICOEntity.
 */
public class InnerOrgValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        for (ImportResultEntry entry : entries) {
            // Only an org with both flags set is refused; an org with neither flag passes.
            if (isTrue(entry.getBill().getData().get("isinnerorg")) && isTrue(entry.getBill().getData().get("isouterorg"))) {
                entry.addErrMsg(ResManager.loadKDString("组织不能同时为内部往来组织和外部往来组织。", "InnerOrgValidator_0",
                        "fi-bcm-formplugin"));
            }
        }
    }

    private static boolean isTrue(Object flag) {
        // A Boolean counts as its own value. Anything else counts as true only when its text is
        // "1" or "true" in any case, so null, "0" and "yes" count as false.
        return flag instanceof Boolean ? (Boolean) flag : flag != null && ("1".equals(flag.toString()) || "true".equalsIgnoreCase(flag.toString()));
    }
}
