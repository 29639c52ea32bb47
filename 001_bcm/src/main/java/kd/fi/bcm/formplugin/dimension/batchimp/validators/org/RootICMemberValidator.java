package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;

/**
 * An org must not take the number (in any case) of a preset member of the intercompany dimension:
 * its root and the nodes the intercompany orgs hang under (InternalCompany, ICTotal, ICEntity,
 * ICOEntity, ICNone) and any other system member the model's intercompany dimension holds, since
 * inner and outer orgs are added to that dimension under their own number.
 */
public class RootICMemberValidator implements IDimensionImportValidator {

    private static final List<String> IC_PRESET = Arrays.asList("InternalCompany", "ICTotal", "ICEntity", "ICOEntity", "ICNone");

    @Override
    public void validate(DimensionImportContext context, List<ImportResultEntry> entries) {
        // Numbers are compared lower-cased with Locale.ROOT, so "icentity" and "ICENTITY" are
        // refused too, whatever the server's default locale.
        Set<String> reserved = new HashSet<>();
        for (String number : IC_PRESET) {
            reserved.add(number.toLowerCase(Locale.ROOT));
        }
        long icDimId = ImportHelper.getIcDimensionID(context.getModelId());
        // An id of 0 means the model has no intercompany dimension, and then only the five fixed
        // numbers are reserved.
        if (icDimId != 0L) {
            // The system members of the model's intercompany dimension are added, which covers
            // presets beyond the fixed five.
            for (DynamicObject m : QueryServiceHelper.query("bcm_icmembertree", "number",
                    new QFBuilder("model", "=", context.getModelId()).add("dimension", "=", icDimId)
                            .add("issysmember", "=", DimMemTypeEnum.SYSMEM.getIndex()).toArray())) {
                reserved.add(m.getString("number").toLowerCase(Locale.ROOT));
            }
        }
        // Shared-node rows are checked too.
        for (ImportResultEntry entry : entries) {
            if (reserved.contains(entry.getNumber().toLowerCase(Locale.ROOT))) {
                entry.addErrMsg(String.format(ResManager.loadKDString("编码“%s”为往来组织维度的预置成员编码，不能用作组织编码。",
                        "RootICMemberValidator_0", "fi-bcm-formplugin"), entry.getNumber()));
            }
        }
    }
}
