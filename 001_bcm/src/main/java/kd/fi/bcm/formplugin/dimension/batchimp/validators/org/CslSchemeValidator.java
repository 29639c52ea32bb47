package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * In a consolidation model every org belongs to a consolidation scheme of the model: the one the
 * row names ("cslscheme.number"), which must exist in the model; else the one the stored org has;
 * else the one of its parent org (stored, or imported by an earlier row). The scheme is injected
 * for the row's assembly. Shared nodes, and rows of report models (whose orgs all take the model's
 * default report scheme), are not checked.
 */
public class CslSchemeValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        // Report models take the model's default scheme, so nothing is checked or injected.
        if (!context.isCM()) {
            return;
        }
        String schemeField = ResManager.loadKDString("合并方案", "CslSchemeValidator_0", "fi-bcm-formplugin");
        Map<String, DynamicObject> rowSchemes = new HashMap<>();
        for (ImportResultEntry entry : entries) {
            // Shared nodes are skipped and never recorded, so they are never used as parents here.
            if (ImportHelper.isShareType(entry.getBill().getData())) {
                continue;
            }
            String schemeNumber = ImportHelper.getImportBillProp(entry.getBill(), "cslscheme.number").toString().trim();
            DynamicObject scheme;
            if (!schemeNumber.isEmpty()) {
                // Schemes are looked up within the model.
                Optional<DynamicObject> found = BatchImportReadOnlyCache.getCslSchemeByNumber(context.getModelId(), schemeNumber);
                if (!found.isPresent()) {
                    entry.addErrMsg(ImportMsgUtils.notExist(schemeField, schemeNumber));
                    // The row is not recorded, so a child naming it as parent gets no scheme from
                    // it.
                    continue;
                }
                scheme = found.get();
            } else {
                // A named scheme replaces the stored org's; a blank cell keeps the stored one.
                scheme = storedScheme(entry.getNumber());
                if (scheme == null) {
                    String parentNumber = ImportHelper.getImportBillProp(entry.getBill(), "parent.number").toString().trim();
                    // The map only holds earlier rows that got a scheme; a parent neither there
                    // nor stored gets no error here and no scheme injected.
                    if (!rowSchemes.containsKey(parentNumber)
                            && !PersistProxy.instance.getNonShareMember(parentNumber, true).isPresent()) {
                        // an unknown parent is reported by the parent check
                        continue;
                    }
                    // An earlier row of the batch wins over the stored org of the same number, so
                    // a child follows the scheme its parent is updated to. A stored parent without
                    // a scheme ends in the required error.
                    scheme = rowSchemes.containsKey(parentNumber) ? rowSchemes.get(parentNumber) : storedScheme(parentNumber);
                }
                if (scheme == null) {
                    entry.addErrMsg(ImportMsgUtils.required(schemeField));
                    continue;
                }
            }
            RowDataExtUtil.setCslScheme(entry.getBill(), scheme);
            rowSchemes.put(entry.getNumber(), scheme);
        }
    }

    /**
     * Goes through PersistProxy's cache, so repeated numbers are queried once.
     */
    private static DynamicObject storedScheme(String orgNumber) {
        Optional<DynamicObject> org = PersistProxy.instance.getNonShareMember(orgNumber, true);
        return org.isPresent() ? org.get().getDynamicObject("cslscheme") : null;
    }
}
