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
 * Finds the currency of each org row (not a shared node, which keeps the currency of the org it
 * shares) and injects it for the row's assembly: the currency the row names ("currency.number"),
 * which must exist; else the one the stored org has; else the one of its parent org (stored, or
 * imported by an earlier row). A row whose currency none of these gives fails.
 */
public class InjectOrgCurrencyNumberValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        String currencyField = ResManager.loadKDString("币别", "InjectOrgCurrencyNumberValidator_0", "fi-bcm-formplugin");
        Map<String, DynamicObject> rowCurrencies = new HashMap<>();
        for (ImportResultEntry entry : entries) {
            // Shared nodes are skipped and never recorded, so they never pass a currency on to a
            // child.
            if (ImportHelper.isShareType(entry.getBill().getData())) {
                continue;
            }
            String currencyNumber = ImportHelper.getImportBillProp(entry.getBill(), "currency.number").toString().trim();
            DynamicObject currency = null;
            if (!currencyNumber.isEmpty()) {
                // Looked up by number alone, not within the model as the schemes are.
                Optional<DynamicObject> found = BatchImportReadOnlyCache.getCurrencyByNumber(currencyNumber);
                if (!found.isPresent()) {
                    entry.addErrMsg(ImportMsgUtils.notExist(currencyField, currencyNumber));
                    // The row is not recorded, so a child naming it as parent gets no currency
                    // from it.
                    continue;
                }
                currency = found.get();
            } else {
                // A blank cell keeps the stored org's currency; a named one replaces it.
                currency = storedCurrency(entry.getNumber());
                if (currency == null) {
                    String parentNumber = ImportHelper.getImportBillProp(entry.getBill(), "parent.number").toString().trim();
                    // The map only holds earlier rows that got a currency; a parent neither there
                    // nor stored gets no error here and no currency injected.
                    if (!rowCurrencies.containsKey(parentNumber)
                            && !PersistProxy.instance.getNonShareMember(parentNumber, true).isPresent()) {
                        // an unknown parent is reported by the parent check
                        continue;
                    }
                    // An earlier row of the batch wins over the stored org of the same number, so
                    // a child follows the currency its parent is updated to.
                    currency = rowCurrencies.containsKey(parentNumber) ? rowCurrencies.get(parentNumber) : storedCurrency(parentNumber);
                }
                if (currency == null) {
                    // Reached when neither the row nor its parent gives a currency, e.g. a stored
                    // parent without one.
                    entry.addErrMsg(ImportMsgUtils.required(currencyField));
                    continue;
                }
            }
            RowDataExtUtil.setCurrency(entry.getBill(), currency);
            // Recorded under the trimmed number, which is how later rows name their parent.
            rowCurrencies.put(entry.getNumber(), currency);
        }
    }

    private static DynamicObject storedCurrency(String orgNumber) {
        Optional<DynamicObject> org = PersistProxy.instance.getNonShareMember(orgNumber, true);
        return org.isPresent() ? org.get().getDynamicObject("currency") : null;
    }
}
