/*
 * Checks the date cells of each org row that is not a shared node, in two steps: first that each
 * non-empty text is a strict yyyy-MM-dd date, then, only for rows still without errors, that the
 * dates are in order and the effective date fits the model. Each failure is added to the row's
 * result entry, and every row stays in the list.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * The effective and expiry dates of an org row ("effdate", "expdate"; either may be left empty)
 * are dates written yyyy-MM-dd; the expiry date is not before the effective date, and the
 * effective date is not before the model begins.
 */
public class EffDateValidator implements IDimensionImportValidator {

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        String effField = ResManager.loadKDString("生效日期", "EffDateValidator_0", "fi-bcm-formplugin");
        String expField = ResManager.loadKDString("失效日期", "EffDateValidator_1", "fi-bcm-formplugin");
        for (ImportResultEntry entry : entries) {
            if (ImportHelper.isShareType(entry.getBill().getData())) {
                continue;
            }
            String eff = ImportHelper.getImportBillProp(entry.getBill(), "effdate").toString().trim();
            String exp = ImportHelper.getImportBillProp(entry.getBill(), "expdate").toString().trim();
            // isDate turns down texts such as "2020-1-31" or "2020-02-30", because the parse is
            // strict and the date must format back to the same text.
            if (!eff.isEmpty() && !ImportText2DateUtils.isDate(eff)) {
                entry.addErrMsg(ImportMsgUtils.wrongFormat(effField, eff, ImportText2DateUtils.DATE_FORMAT));
            }
            if (!exp.isEmpty() && !ImportText2DateUtils.isDate(exp)) {
                entry.addErrMsg(ImportMsgUtils.wrongFormat(expField, exp, ImportText2DateUtils.DATE_FORMAT));
            }
            // Without this skip, dateStr2Date would get a bad text and throw, failing the row with
            // the system row error instead of these messages.
            if (entry.isErr()) {
                continue;
            }
            // An empty text gives null here, so a row with only one date skips the order check.
            Date effDate = ImportText2DateUtils.dateStr2Date(eff);
            Date expDate = ImportText2DateUtils.dateStr2Date(exp);
            // For example, effective 2020-03-01 and expiry 2020-02-28 fails here, while equal
            // dates pass; the model check runs only when the order holds.
            if (effDate != null && expDate != null && expDate.before(effDate)) {
                entry.addErrMsg(ResManager.loadKDString("失效日期不能早于生效日期。", "EffDateValidator_2", "fi-bcm-formplugin"));
            } else if (effDate != null) {
                // Any non-empty text this returns becomes the row's error message as it stands.
                String msg = EntityVersioningUtil.checkModelDate(String.valueOf(context.getModelId()), effDate);
                if (msg != null && !msg.isEmpty()) {
                    entry.addErrMsg(msg);
                }
            }
        }
    }
}
