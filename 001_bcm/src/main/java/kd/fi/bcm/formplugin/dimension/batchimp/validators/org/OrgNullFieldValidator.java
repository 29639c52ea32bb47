/*
 * Org rows of an import batch are checked for a missing number and a missing name, and each miss
 * is added to the row's errors rather than thrown, so one row can carry both messages.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * An org row needs a number, and a name unless it is a shared node (which takes the name of the
 * org it shares).
 */
public class OrgNullFieldValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        for (ImportResultEntry entry : entries) {
            // Unlike the name below, the number is tested without trimming, so only a zero-length
            // number counts as missing.
            if (entry.getNumber().isEmpty()) {
                entry.addErrMsg(ImportMsgUtils.required(
                        ResManager.loadKDString("组织编码", "OrgNullFieldValidator_0", "fi-bcm-formplugin")));
            }
            // Shared rows skip the name check entirely; for others the name is trimmed first, so a
            // name of only spaces counts as missing.
            if (!ImportHelper.isShareType(entry.getBill().getData())
                    && ImportHelper.getImportBillProp(entry.getBill(), "name").toString().trim().isEmpty()) {
                entry.addErrMsg(ImportMsgUtils.required(
                        ResManager.loadKDString("组织名称", "OrgNullFieldValidator_1", "fi-bcm-formplugin")));
            }
        }
    }
}
