package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * An org row must name its parent org ("parent.number"; an org is never put under the root by
 * default): an org that is stored (not as a shared node) or imported by an earlier row of the
 * batch, and not the org itself.
 */
public class OrgCheckParentNumberValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        String parentField = ResManager.loadKDString("上级组织", "OrgCheckParentNumberValidator_0", "fi-bcm-formplugin");
        // This set holds the numbers of earlier non-shared rows that carry no error. A parent row
        // must therefore come before its children in the batch.
        Set<String> earlierNumbers = new HashSet<>();
        for (ImportResultEntry entry : entries) {
            String number = entry.getNumber();
            String parentNumber = ImportHelper.getImportBillProp(entry.getBill(), "parent.number").toString().trim();
            if (parentNumber.isEmpty()) {
                entry.addErrMsg(ImportMsgUtils.required(parentField));
            } else if (parentNumber.equals(number)) {
                entry.addErrMsg(ImportMsgUtils.parentIsSelfOrChild(number));
            } else if (!earlierNumbers.contains(parentNumber)
                    && !PersistProxy.instance.getNonShareMember(parentNumber, true).isPresent()) {
                entry.addErrMsg(ImportMsgUtils.notExist(parentField, parentNumber));
            }
            // Any error already on the entry keeps its number out of the set, so rows naming it as
            // parent are refused as well.
            if (!entry.isErr() && !ImportHelper.isShareType(entry.getBill().getData())) {
                earlierNumbers.add(number);
            }
        }
    }
}
