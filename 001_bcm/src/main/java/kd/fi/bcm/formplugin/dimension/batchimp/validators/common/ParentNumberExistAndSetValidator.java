package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * The parent a row names ("parent.number") must be a member of the dimension that is stored (not
 * as a shared node) or imported by an earlier row of the batch, and not the row's member itself. A
 * row that names no parent is set under the dimension's root member (the member numbered as the
 * dimension).
 */
public class ParentNumberExistAndSetValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        String parentField = ResManager.loadKDString("上级成员", "ParentNumberExistAndSetValidator_0", "fi-bcm-formplugin");
        // The root's number; rows without a parent are put under it.
        String rootNumber = ImportHelper.getNumber(context.getDimension());
        Set<String> earlierNumbers = new HashSet<>();
        for (ImportResultEntry entry : entries) {
            String number = entry.getNumber();
            String parentNumber = ImportHelper.getImportBillProp(entry.getBill(), "parent.number").toString().trim();
            // Written into the row's data, so the later validators and the assembly read the root
            // as "parent.number".
            if (parentNumber.isEmpty()) {
                JSONObject parent = new JSONObject();
                parent.put("number", rootNumber);
                entry.getBill().getData().put("parent", parent);
                parentNumber = rootNumber;
            }
            // Only the row's own number is checked here; a row naming a later row as parent fails
            // as not found, since only earlier rows count.
            if (parentNumber.equals(number)) {
                entry.addErrMsg(ImportMsgUtils.parentIsSelfOrChild(number));
            } else if (!earlierNumbers.contains(parentNumber)
                    && !PersistProxy.instance.getNonShareMember(parentNumber, true).isPresent()) {
                entry.addErrMsg(ImportMsgUtils.notExist(parentField, parentNumber));
            }
            // Failed rows and shared nodes are not recorded, so a row under a failed row fails too
            // (unless its parent is stored), and a shared node can never be a parent.
            if (!entry.isErr() && !ImportHelper.isShareType(entry.getBill().getData())) {
                earlierNumbers.add(number);
            }
        }
    }
}
