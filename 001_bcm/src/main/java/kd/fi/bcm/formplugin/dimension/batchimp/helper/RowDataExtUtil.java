package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The objects the validators resolved from a row's cells and injected for its assembly: the
 * consolidation scheme, the currency and the control org the row names. They live in the import's
 * context, next to the row.
 */
public final class RowDataExtUtil {

    private static final String CSL_SCHEME = "cslscheme";
    private static final String CURRENCY = "currency";
    private static final String CTRL_ORG = "ctrlorg";

    private RowDataExtUtil() {
    }

    /** The row's consolidation scheme (bcm_cslscheme); empty when none was resolved. */
    public static Optional<DynamicObject> getCslScheme(ImportBillData bill) {
        // Needs a running import: the ext data lives in the thread's import context.
        return get(bill, CSL_SCHEME);
    }

    public static void setCslScheme(ImportBillData bill, DynamicObject cslScheme) {
        set(bill, CSL_SCHEME, cslScheme);
    }

    /** The row's currency (bd_currency); empty when none was resolved. */
    public static Optional<DynamicObject> getCurrency(ImportBillData bill) {
        return get(bill, CURRENCY);
    }

    public static void setCurrency(ImportBillData bill, DynamicObject currency) {
        set(bill, CURRENCY, currency);
    }

    /**
     * The row's control org: a stored org member; empty when the row names none or names one that
     * is imported in the same batch (then it is found among the members assembled).
     */
    public static Optional<DynamicObject> getCtrlOrgId(ImportBillData bill) {
        // Empty for a control org imported in the same batch: CtrlOrgValidators injects only
        // stored orgs.
        return get(bill, CTRL_ORG);
    }

    public static void setCtrlOrgId(ImportBillData bill, DynamicObject ctrlOrg) {
        set(bill, CTRL_ORG, ctrlOrg);
    }

    private static Optional<DynamicObject> get(ImportBillData bill, String key) {
        // The cast holds because only the setters here write these keys; storing null reads back
        // as empty.
        return Optional.ofNullable((DynamicObject) ImportContextHolder.get().getRowExt(bill).get(key));
    }

    private static void set(ImportBillData bill, String key, DynamicObject value) {
        // A second set under the same key replaces the first.
        ImportContextHolder.get().getRowExt(bill).put(key, value);
    }
}
