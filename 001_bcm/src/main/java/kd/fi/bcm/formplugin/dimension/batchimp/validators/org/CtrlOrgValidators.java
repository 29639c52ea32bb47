package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * The control org a row names ("ctrlorg.number", may be left empty) is an org of the dimension: a
 * stored one (not a shared node), which is injected for the row's assembly, or one an earlier row
 * of the batch imports (found among the members assembled when the row is).
 */
public class CtrlOrgValidators implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        String ctrlOrgField = ResManager.loadKDString("控制主体", "CtrlOrgValidators_0", "fi-bcm-formplugin");
        Set<String> earlierNumbers = new HashSet<>();
        for (ImportResultEntry entry : entries) {
            boolean share = ImportHelper.isShareType(entry.getBill().getData());
            String ctrlNumber = ImportHelper.getImportBillProp(entry.getBill(), "ctrlorg.number").toString().trim();
            // Shared nodes are not checked, and a blank cell is allowed.
            if (!share && !ctrlNumber.isEmpty()) {
                Optional<DynamicObject> stored = PersistProxy.instance.getNonShareMember(ctrlNumber, true);
                // A stored org wins and is injected; an org of the batch is not injected but found
                // among the assembled members when the row is assembled.
                if (stored.isPresent()) {
                    RowDataExtUtil.setCtrlOrgId(entry.getBill(), stored.get());
                } else if (!earlierNumbers.contains(ctrlNumber) && !ctrlNumber.equals(entry.getNumber())) {
                    entry.addErrMsg(ImportMsgUtils.notExist(ctrlOrgField, ctrlNumber));
                }
            }
            // Failed rows and shared nodes are not recorded, so a row naming a failed row as
            // control org fails too.
            if (!entry.isErr() && !share) {
                earlierNumbers.add(entry.getNumber());
            }
        }
    }
}
