/*
 * Lists the member-range options offered for paper templates, each tagged with a template type
 * code of "1" or "2". getEnumByTemplateType filters on that code, so only the ranges for one
 * template type are offered. The first two take both value and label from RangeEnum; the last two
 * use literal values with RangeEnum labels.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum PaperTemplateMemberRangeEnum {

    DEPENDENT_PARENT_ALL_SUB(RangeEnum.VALUE_300.getNumber(), RangeEnum.VALUE_300.getName(), "1"),   //取值范围
    DEPENDENT_PARENT_SELF(RangeEnum.VALUE_310.getNumber(), RangeEnum.VALUE_310.getName(), "1"),
    Default_self("10",RangeEnum.VALUE_10.getName(),"2"),
    Allchildren_only_notleaf("110",RangeEnum.VALUE_110.getName(),"2"),
    ;

    private String value;//值

    private String desc;//描述

    private String templatetype;//模板类型

    /**
     * Scans in declaration order; "1" yields DEPENDENT_PARENT_ALL_SUB and DEPENDENT_PARENT_SELF,
     * "2" yields Default_self and Allchildren_only_notleaf, and a null or unknown type yields an
     * empty list.
     */
    public static List<PaperTemplateMemberRangeEnum> getEnumByTemplateType(String templatetype, Boolean includeleaf){
        List<PaperTemplateMemberRangeEnum> result = new ArrayList<>();
        for (PaperTemplateMemberRangeEnum typeEnum : values()) {
            if (Objects.equals(typeEnum.getTemplatetype(),templatetype)){
                result.add(typeEnum);
            }
        }
        return result;
    }

    PaperTemplateMemberRangeEnum(String value, String desc, String templatetype) {
        this.value = value;
        this.desc = desc;
        this.templatetype = templatetype;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
