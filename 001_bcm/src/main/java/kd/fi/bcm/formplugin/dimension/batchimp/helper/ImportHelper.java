package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reading the rows of a dimension sheet and finding the model's dimensions the import syncs to.
 */
public final class ImportHelper {

    private ImportHelper() {
    }

    /** The id of the model's intercompany dimension, 0 when the model has none. */
    public static long getIcDimensionID(long modelId) {
        return getDimensionId(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
    }

    /** The id of the model's MyCompany dimension, 0 when the model has none. */
    public static long getMyOrgDimensionID(long modelId) {
        return getDimensionId(modelId, DimTypesEnum.MYCOMPANY.getNumber());
    }

    private static long getDimensionId(long modelId, String number) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
        // Callers tell "no such dimension" by 0, so never return a null id.
        return dim == null ? 0L : dim.getLong("id");
    }

    /** The row is a shared node of a member stored elsewhere in the tree (storage type "share"). */
    public static boolean isShareType(JSONObject data) {
        Object type = data.get("storagetype");
        // Trimmed, so a cell with padding still matches; a row without the cell counts as not
        // shared.
        return type != null && StorageTypeEnum.isShare(type.toString().trim());
    }

    /** The number of an object; empty when there is none. */
    public static String getNumber(DynamicObject dy) {
        if (dy == null) {
            return "";
        }
        String number = dy.getString("number");
        return number == null ? "" : number;
    }

    /**
     * A value of a row by its path: "number", or "ctrlorg.number" for a property of an object the
     * row names. An empty text when the row has no such value.
     */
    public static Object getImportBillProp(ImportBillData bill, String path) {
        Object value = bill.getData();
        // split takes a regex, hence the escaped dot; each part goes one map level down, e.g.
        // "ctrlorg.number" reads data.get("ctrlorg").get("number"). A plain cell where a map is
        // expected gives "".
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return "";
            }
            value = ((Map<?, ?>) value).get(part);
        }
        // Never null, so callers can call toString().trim() on the result directly.
        return value == null ? "" : value;
    }
}
