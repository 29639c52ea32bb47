/*
 * Turns the field setup of an extension model into IntrField values for report template reporting:
 * extension-form fields from bcm_extmodelfield are tagged "ext", and dimension fields from
 * bcm_extmodeldim are tagged "dim" with the text data type. The list methods build QFilter arrays
 * and pass them to getTmpFields(QFilter[], QFilter[]), which merges both kinds and sorts them by
 * sequence. The single-field lookups query the extension table first and fall back to the
 * dimension table, returning null when neither matches. No state is kept between calls; every
 * method runs its queries afresh.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报告模板上报设置扩展表单维度映射帮助类
 */
public class ExtDimHelper {

    /**
     * 查模板上报+维度模型固定字段（按模型ID）
     */
    public static List<IntrField> getTmpFieldByExtModelId(Long extModelId) {
        // Passing null names leaves both filters limited to the model, so all extension fields and
        // all kept dimension fields of the model come back.
        return getTmpFields(extModelId, null);
    }

    /**
     * 查模板上报+维度模型固定字段+扩展表单字段
     */
    public static List<IntrField> getTmpFields(Long extModelId, Set<String> fieldNames) {
        QFBuilder extBuilder = new QFBuilder();
        extBuilder.add("extmodelid", "=", extModelId);
        // A null or empty set adds no name condition rather than matching nothing, and names are
        // matched against the field name, not its number.
        if(CollectionUtils.isNotEmpty(fieldNames)){
            extBuilder.add("extfield.name", "in", fieldNames);
        }

        // The dimension side needs its own builder because its name path is dimension.name, while
        // the model condition is the same.
        QFBuilder dimBuilder = new QFBuilder();
        dimBuilder.add("extmodelid", "=", extModelId);
        if(CollectionUtils.isNotEmpty(fieldNames)) {
            dimBuilder.add("dimension.name", "in", fieldNames);
        }

        return getTmpFields(extBuilder.toArray(), dimBuilder.toArray());
    }

    public static List<IntrField> getTmpFields(QFilter[] extFieldQFilter, QFilter[] dimFieldQFilter){
        //扩展表单字段
        List<IntrField> result = new ArrayList<>(16);
        // load returns full data objects ordered by sequence and then by field number, and the
        // last IntrField argument is the row's sequence.
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                extFieldQFilter, "sequence,extfield.number");
        if(extmodelfield != null){
            for (DynamicObject extField : extmodelfield) {
                result.add(new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
                        extField.getString("extfield.number"), extField.getString("extfield.name"),
                        extField.getString("extfield.datatype"), extField.getInt("sequence")));
            }
        }

        //维度模型固定字段
        result.addAll(getDimFieldsQFilter(dimFieldQFilter));
        //排序
        result.sort(Comparator.comparing(IntrField::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));

        // The list was sorted by sequence with nulls first, and List.sort is stable, so extension
        // fields stay ahead of dimension fields on equal sequences; for example, ext seq 1, dim
        // seq 1 and ext seq 3 end up as ext(1), dim(1), ext(3).
        return result;
    }

    /**
     * 维度模型固定字段（按模型ID获取）
     */
    public static List<IntrField> getDimFields(Long extModelId) {
        QFBuilder dimBuilder = new QFBuilder();
        dimBuilder.add("extmodelid", "=", extModelId);

        // Only the dimension side is returned, and no name condition applies.
        return getDimFieldsQFilter(dimBuilder.toArray());
    }

    /**
     * 维度模型固定字段（按引用数据ID）
     */
    public static List<IntrField> getDimFieldByRefIds(Set<Long> refIds){
        QFBuilder dimBuilder = new QFBuilder();
        // Filters on the bcm_extmodeldim row id, which is the reference id, not the dimension id.
        dimBuilder.add("id", "in", refIds);
        return getDimFieldsQFilter(dimBuilder.toArray());
    }

    /**
     * 维度模型固定字段（按条件）
     */
    private static List<IntrField> getDimFieldsQFilter(QFilter[] dimFieldQFilter){
        List<IntrField> result = new ArrayList<>(16);
        // query returns plain rows ordered by sequence, and values are read by their dotted paths.
        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                dimFieldQFilter, "sequence");
        if(extmodeldim != null){
            for (DynamicObject dimField : extmodeldim) {
                // The intercompany and my-company dimensions are skipped, so no list built from
                // this method contains them. Each kept dimension gets the TXT data type, since no
                // data type is selected for dimensions.
                String dimNum = dimField.getString("dimension.number");
                //设置固定过滤：剔除往来公司维度和我司维度
                if(!DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && !DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
                    result.add(new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
                            dimNum, dimField.getString("dimension.name"),
                            DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence")));
                }
            }
        }

        return result;
    }

    /**
     * Looks up by reference row id: the extension-model field table is tried first, and the
     * dimension-model table only when that finds nothing. Unlike the list methods, the
     * intercompany and my-company dimensions are not skipped here. Returns null when neither table
     * has the id.
     */
    public static IntrField getTmpFieldByRefId(Long fieldRefId){
        //扩展表单字段
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                new QFilter("id", "=", fieldRefId).toArray());
        if(extField != null){
            return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"), extField.getString("extfield.datatype"),
                    extField.getInt("sequence"));
        }

        //维度模型固定字段
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                new QFilter("id", "=", fieldRefId).toArray());
        if(dimField != null) {
            return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"), DataTypeEnum.TXT.getOIndex(),
                    dimField.getInt("sequence"));
        }

        return null;
    }

    /**
     * 按字段ID查模板上报字段
     * @param fieldId 字段ID（扩展表单/维度ID，非引用数据ID）
     */
    public static IntrField getTmpFieldById(Long fieldId){
        //扩展表单字段
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend",
                "id,number,name",
                new QFilter("id", "=", fieldId).toArray());
        // The id is looked up in the base extension structure and dimension tables, so no model or
        // reference row is involved. The result gets a null reference id and a null last argument.
        if(extField != null){
            return new IntrField(extField.getLong("id"), null, "ext",
                    extField.getString("number"), extField.getString("name"), null);
        }

        //维度模型固定字段
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_dimension",
                "id,number,name",
                new QFilter("id", "=", fieldId).toArray());
        // Reached only when no extension structure has this id; the same value is then tried as a
        // dimension id.
        if(dimField != null) {
            return new IntrField(dimField.getLong("id"), null, "dim",
                    dimField.getString("number"), dimField.getString("name"), null);
        }

        return null;
    }

    /**
     * 按模型和字段ID查模板上报字段
     * @param extModelId 扩展表单模型ID
     * @param fieldId 字段ID（扩展表单/维度ID，非引用数据ID）
     */
    public static IntrField getTmpFieldInfoById(Long extModelId, Long fieldId){
        //扩展表单字段
        QFBuilder extBuilder = new QFBuilder();
        // Both the model and the field's own id must match, so the same field in another model is
        // not returned.
        extBuilder.add("extmodelid", "=", extModelId);
        extBuilder.add("extfield.id", "=", fieldId);
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extfield.id,extfield.number,extfield.name,sequence,isnecessary,uniquecheck",
                extBuilder.toArray());
        if(extField != null){
            // This query selects no data type, so the sequence is passed as the last value of the
            // six-argument constructor.
            return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"), extField.getInt("sequence"));
        }

        //维度模型固定字段
        QFBuilder dimBuilder = new QFBuilder();
        dimBuilder.add("extmodelid", "=", extModelId);
        dimBuilder.add("dimension.id", "=", fieldId);
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                dimBuilder.toArray());
        if(dimField != null) {
            return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"), dimField.getInt("sequence"));
        }

        return null;
    }

    /**
     * 按字段编码查询模板上报字段
     * @param extModelId 扩展表单模型ID
     * @param number 字段编码（扩展表单/维度编码，非引用数据编码）
     */
    public static IntrField getTmpFieldByNum(Long extModelId, String number){
        // One model filter is shared by both lookups. The number is compared with extfield.number
        // first and then with dimension.number, so an extension field wins when both share a
        // number.
        QFilter modelQf = new QFilter("extmodelid", "=", extModelId);
        //扩展表单字段
        DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
                new QFilter[]{modelQf, new QFilter("extfield.number", "=", number)});
        if(extField != null){
            return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
                    extField.getString("extfield.number"),
                    extField.getString("extfield.name"), extField.getString("extfield.datatype"),
                    extField.getInt("sequence"));
        }

        //维度模型固定字段
        DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
                new QFilter[]{modelQf, new QFilter("dimension.number", "=", number)});
        if(dimField != null) {
            // The dimension gets the TXT data type as in the list methods, but the intercompany
            // and my-company dimensions are not filtered out here.
            return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
                    dimField.getString("dimension.number"),
                    dimField.getString("dimension.name"), DataTypeEnum.TXT.getOIndex(),
                    dimField.getInt("sequence"));
        }

        return null;
    }
}
