package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * The dated change records an org row may carry, each cell a list of records that end with ";"
 * and are separated by ";" and a line break, the fields of a record separated by "|":
 * <ul>
 * <li>business changes ("bizchangerds"): CHANGETYPE|EFFDATE|EXPDATE, the change type one of
 * {@link OrgBizChangeTypeEnum};</li>
 * <li>names ("namechangerds"): NAME|SIMPLENAME|EFFDATE|EXPDATE, the last record may leave out its
 * expiry date;</li>
 * <li>currencies ("currencychangerds"): CURRENCYNUMBER|EFFDATE|EXPDATE.</li>
 * </ul>
 * A list of one business or currency record may leave out its dates; otherwise every record has its
 * effective date. Dates are written yyyy-MM-dd; the effective dates of a list rise from record to
 * record, and the first is not before the model begins.
 */
public class OrgChangeRecordInputFormatValidator implements IDimensionImportValidator {

    private static final String MODULE = "fi-bcm-formplugin";

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        // The model id goes to EntityVersioningUtil as text.
        String modelId = String.valueOf(context.getModelId());
        for (ImportResultEntry entry : entries) {
            // Shared nodes skip all three record checks.
            if (ImportHelper.isShareType(entry.getBill().getData())) {
                continue;
            }
            check(entry, modelId, "bizchangerds",
                    ResManager.loadKDString("业务变更记录", "OrgChangeRecordInputFormatValidator_0", MODULE),
                    "CHANGETYPE|EFFDATE|EXPDATE;");
            check(entry, modelId, "namechangerds",
                    ResManager.loadKDString("名称变更记录", "OrgChangeRecordInputFormatValidator_1", MODULE),
                    "NAME|SIMPLENAME|EFFDATE|EXPDATE;");
            check(entry, modelId, "currencychangerds",
                    ResManager.loadKDString("币别变更记录", "OrgChangeRecordInputFormatValidator_2", MODULE),
                    "CURRENCYNUMBER|EFFDATE|EXPDATE;");
        }
    }

    private static void check(ImportResultEntry entry, String modelId, String key, String title, String format) {
        String text = ImportHelper.getImportBillProp(entry.getBill(), key).toString();
        // An empty or blank cell has no records and passes.
        if (text.trim().isEmpty()) {
            return;
        }
        // The text is not trimmed, so a space or line break after the last ";" fails this check.
        if (!text.endsWith(";")) {
            entry.addErrMsg(String.format(ResManager.loadKDString("%1$s的格式不正确，每条记录以“;”结尾，记录之间换行，格式：%2$s",
                    "OrgChangeRecordInputFormatValidator_3", MODULE), title, format));
            return;
        }
        // The final ";" is dropped first, so "A|2020-01-01|;\nB|2021-01-01|;" gives two records.
        // Only a ";" directly followed by "\n" separates records.
        String[] records = text.substring(0, text.length() - 1).split(";\n");
        List<Date> effDates = new ArrayList<>(records.length);
        for (int i = 0; i < records.length; i++) {
            String[] eff = new String[1];
            String[] exp = new String[1];
            // eff and exp are one-element out-parameters that the helpers fill. A helper returns
            // an error text, or null when the record is well formed.
            String msg = "namechangerds".equals(key) ? nameFields(records, i, eff, exp) : codeFields(key, records, i, eff, exp);
            // Empty dates skip the format check, since the helper has already ruled on whether a
            // date may be empty.
            if (msg == null && !eff[0].isEmpty() && !ImportText2DateUtils.isDate(eff[0])) {
                msg = dateMsg(eff[0]);
            }
            if (msg == null && !exp[0].isEmpty() && !ImportText2DateUtils.isDate(exp[0])) {
                msg = dateMsg(exp[0]);
            }
            if (msg != null) {
                entry.addErrMsg(String.format(ResManager.loadKDString("%1$s第%2$s条记录：%3$s（格式：%4$s）",
                        "OrgChangeRecordInputFormatValidator_4", MODULE), title, i + 1, msg, format));
                // The first bad record ends the check of this cell, so later records in the cell
                // are not reported.
                return;
            }
            // eff can be empty here only when a business or currency list has a single record.
            effDates.add(ImportText2DateUtils.dateStr2Date(eff[0]));
        }
        // Effective dates must strictly rise, so an equal date counts as out of order. For
        // example, 2020-01-01 followed by 2020-01-01 refuses record 2. A single record is never
        // compared.
        for (int i = 1; i < effDates.size(); i++) {
            if (effDates.get(i).compareTo(effDates.get(i - 1)) <= 0) {
                entry.addErrMsg(String.format(ResManager.loadKDString("%1$s 第 %2$s 条记录的生效日期必须大于上一条记录的生效日期。",
                        "OrgChangeRecordInputFormatValidator_5", MODULE), title, i + 1));
                return;
            }
        }
        // effDates has at least one entry here, because a cell that reaches this point held one or
        // more records.
        if (effDates.get(0) != null) {
            // Only the first effective date is checked against the model's start; rising dates
            // keep the later ones after it.
            String msg = EntityVersioningUtil.checkModelDate(modelId, effDates.get(0));
            if (msg != null && !msg.isEmpty()) {
                entry.addErrMsg(title + ": " + msg);
            }
        }
    }

    /** A business or currency record: CODE|EFFDATE|EXPDATE; only a single record may leave out its dates. */
    private static String codeFields(String key, String[] records, int i, String[] eff, String[] exp) {
        // Without a limit, split drops trailing empty fields. So "A||" and "A" both give one part,
        // with both dates empty.
        String[] parts = records[i].split("\\|");
        String code = parts[0].trim();
        eff[0] = parts.length > 1 ? parts[1].trim() : "";
        exp[0] = parts.length > 2 ? parts[2].trim() : "";
        if (code.isEmpty()) {
            return ResManager.loadKDString("缺少编码", "OrgChangeRecordInputFormatValidator_6", MODULE);
        }
        // Only a business change code is looked up among the enum values; a currency code is not
        // checked here.
        if ("bizchangerds".equals(key) && OrgBizChangeTypeEnum.getEnumByValue(code) == null) {
            String known = Arrays.stream(OrgBizChangeTypeEnum.values()).map(e -> e.getValue() + "(" + e.getName() + ")")
                    .collect(Collectors.joining(", "));
            return String.format(ResManager.loadKDString("变更类型“%1$s”不存在，可选：%2$s", "OrgChangeRecordInputFormatValidator_7", MODULE),
                    code, known);
        }
        // In a list of two or more records, each record needs its effective date. The expiry date
        // may always be empty.
        if (records.length > 1 && eff[0].isEmpty()) {
            return ResManager.loadKDString("缺少生效日期", "OrgChangeRecordInputFormatValidator_8", MODULE);
        }
        return null;
    }

    /**
     * A name record: NAME|SIMPLENAME|EFFDATE|EXPDATE, read from the right as the import assembles it
     * (so a name may hold "|"); the last record may end before or after the empty expiry date.
     */
    private static String nameFields(String[] records, int i, String[] eff, String[] exp) {
        String rd = records[i];
        boolean last = i == records.length - 1;
        // Only the last record has one trailing "|" removed. So "N|S|2020-01-01|" and
        // "N|S|2020-01-01" both read as having no expiry date.
        if (last && rd.endsWith("|")) {
            rd = rd.substring(0, rd.length() - 1);
        }
        // The -1 limit keeps empty fields, so an empty simple name or expiry date still counts as
        // a field.
        List<String> fields = new ArrayList<>(Arrays.asList(rd.split("\\|", -1)));
        // Reversed, the fields run EXPDATE, EFFDATE, SIMPLENAME, then the name parts, so any extra
        // "|" ends up inside the name.
        Collections.reverse(fields);
        // A record that is not the last needs all four fields. The last record needs at least
        // three: name, simple name and effective date.
        int needed = last ? 3 : 4;
        if (fields.size() < needed) {
            return ResManager.loadKDString("字段不全", "OrgChangeRecordInputFormatValidator_9", MODULE);
        }
        // A last record written with a trailing "|" has no expiry field. For "A|B|S|2020-01-01|",
        // the effective date is 2020-01-01, S is the simple name, and A and B make up the name.
        boolean withExp = fields.size() >= 4 && (!last || !records[i].endsWith("|"));
        exp[0] = withExp ? fields.get(0).trim() : "";
        eff[0] = (withExp ? fields.get(1) : fields.get(0)).trim();
        // The simple name is skipped and may be empty.
        String name = String.join("|", fields.subList(withExp ? 3 : 2, fields.size())).trim();
        if (name.isEmpty()) {
            return ResManager.loadKDString("缺少名称", "OrgChangeRecordInputFormatValidator_10", MODULE);
        }
        if (eff[0].isEmpty()) {
            return ResManager.loadKDString("缺少生效日期", "OrgChangeRecordInputFormatValidator_8", MODULE);
        }
        return null;
    }

    private static String dateMsg(String text) {
        return String.format(ResManager.loadKDString("日期“%1$s”格式不正确，应为%2$s", "OrgChangeRecordInputFormatValidator_11", MODULE),
                text, ImportText2DateUtils.DATE_FORMAT);
    }
}
