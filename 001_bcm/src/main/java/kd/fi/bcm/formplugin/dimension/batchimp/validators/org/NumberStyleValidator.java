package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * An org number holds only ASCII letters, digits, dots and dashes; it does not start with a dot or
 * a dash, and has no two dots in a row (the rule of the org member form).
 */
public class NumberStyleValidator implements IDimensionImportValidator {

    private static final Pattern NUMBER = Pattern.compile("^[-a-zA-Z0-9.]+$");

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        for (ImportResultEntry entry : entries) {
            String number = entry.getNumber();
            // The pattern alone would accept ".a", "-a" and "a..b", so the three extra tests
            // refuse those. A dot or dash at the end is still allowed. An empty number fails the
            // pattern, because "+" needs at least one character.
            if (!NUMBER.matcher(number).matches() || number.contains("..") || number.startsWith(".")
                    || number.startsWith("-")) {
                entry.addErrMsg(ResManager.loadKDString("组织维度成员编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
                        "NumberStyleValidator_0", "fi-bcm-formplugin"));
            }
        }
    }
}
