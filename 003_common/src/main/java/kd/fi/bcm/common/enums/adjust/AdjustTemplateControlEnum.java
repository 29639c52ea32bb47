/*
 * Lists the fields controlled on adjustment templates and turns the visible ones into list column
 * and list field definitions. getListColumn and getListField filter on the same isVisible flag, so
 * their entries line up one to one in declaration order. getNumbers returns all six keys whatever
 * their visibility. Only bussnesstype, executeorder and balancetype are visible now.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.list.ListColumn;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 调整模板件化控制默认列表录入项
 */
public enum AdjustTemplateControlEnum {
    /**
     * 模板件化控制字段
     */
    BUSSINESS_TYPE("bussnesstype",true, new MultiLangEnumBridge("业务类型", "AdjustTemplateControlEnum_0", "fi-bcm-common")),
    /**
     * Uses its own resource key, separate from the one of BUSSINESS_TYPE.
     */
    EXECUTEORDER("executeorder",true, new MultiLangEnumBridge("执行顺序", "AdjustTemplateControlEnum_5", "fi-bcm-common")),
    /**
     * Visible, so balancetype appears in both lists; the three constants after it are hidden and
     * appear only in getNumbers.
     */
    BALANCE_TYPE("balancetype",true, new MultiLangEnumBridge("平衡类型", "AdjustTemplateControlEnum_1", "fi-bcm-common")),
    LINK_CREATE_TYPE("linkcreatetype",false, new MultiLangEnumBridge("联动生成方式", "AdjustTemplateControlEnum_2", "fi-bcm-common")),
    JOURNAL_TYPE("journaltype",false, new MultiLangEnumBridge("分录类型", "AdjustTemplateControlEnum_3", "fi-bcm-common")),
    MULTIPLECURRENCY("multiplecurrency",false, new MultiLangEnumBridge("是否多币别", "AdjustTemplateControlEnum_4", "fi-bcm-common"));;
    private String number;
    private boolean isVisible;
    private MultiLangEnumBridge name;
    AdjustTemplateControlEnum(String number,boolean isVisible,MultiLangEnumBridge name) {
        this.number = number;
        this.isVisible = isVisible;
        this.name = name;
    }


    public String getNumber() {
        return number;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The key, field name and list field key of each column all equal the entry's number, so they
     * must match the keys of getListField. The caption is localized when this method runs, so it
     * follows the language current at that moment.
     */
    public static List<ListColumn> getListColumn(){
        return Arrays.stream(values()).filter(e->e.isVisible).map(e->{
            ListColumn listColumn=new ListColumn();
            listColumn.setKey(e.number);
            listColumn.setCaption(new LocaleString(e.getName()));
            listColumn.setFieldName(e.number);
            listColumn.setListFieldKey(e.number);
            listColumn.setVisible(11);
            return listColumn;
        }).collect(Collectors.toList());
    }

    /**
     * Each field gets a DynamicSimpleProperty named after the entry's number as its field
     * property, so the field and its column share one key.
     */
    public static List<ListField> getListField(){
        return Arrays.stream(values()).filter(e->e.isVisible).map(e->{
            ListField listField=new ListField(e.number);
            listField.setListFieldKey(e.number);
            listField.setFieldName(e.number);
            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName(e.number);
            listField.setFieldProp(sourceSimpleProperty);
            return listField;
        }).collect(Collectors.toList());
    }
    /**
     * Includes the hidden entries as well, giving six numbers in declaration order.
     */
    public static List<String> getNumbers(){
       return Arrays.stream(values()).map(e-> e.number).collect(Collectors.toList());
    }
}
