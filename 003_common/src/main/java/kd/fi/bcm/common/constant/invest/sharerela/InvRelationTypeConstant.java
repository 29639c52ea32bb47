/*
 * Holds the field keys of the bcm_invrelatype entity, plus small code tables for its status and
 * category values and for mapping relation-type codes to InvRelaTypeEnum. Callers pass
 * getSelectFields to queries, compare stored status and category codes with the enum codes, and
 * use getCode2InvRelaTypeEnum to turn a code such as "UD3" into its enum constant. No mutable
 * state is shared between calls.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * @Description 股比关系类型常量
 */
public class InvRelationTypeConstant {

    /**
     * Entity key that every field key below belongs to.
     */
    public static final String ENTITY_TYPE = "bcm_invrelatype";

    public static final String ID = "id";

    public static final String NUMBER = "number";

    public static final String NAME = "name";

    public static final String STATUS = "status";

    public static final String MODEL = "model";

    public static final String CATEGORIZED = "categorized";

    /**
     * The stored key is "seqfield", not "seq", so queries must use this constant rather than the
     * constant's name.
     */
    public static final String SEQ = "seqfield";


    /**
     * Throwing here also stops instantiation through reflection; the message is loaded through
     * ResManager with the class name filling the %s placeholder.
     */
    private InvRelationTypeConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }
    /**
     * Produces "id,number,name,status,categorized,seqfield"; MODEL is not part of it, so callers
     * that need the model field must add it themselves.
     */
    public static String getSelectFields() {
        return String.join(",",ID, NUMBER, NAME, STATUS, CATEGORIZED, SEQ);
    }

    /**
     * 状态枚举
     */
    public enum StatusEnum {
        /**
         * Codes are the strings "0" and "1", matched against the stored status value; getName
         * resolves the label in the current language on every call.
         */
        DISABLE("0",new MultiLangEnumBridge("失效", "InvRelationTypeConstant_0", "fi-bcm-common")),
        ENABLE("1",new MultiLangEnumBridge("启用", "InvRelationTypeConstant_1", "fi-bcm-common"));
        private String code;
        private MultiLangEnumBridge name;
        StatusEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }
        public String getCode() {
            return code;
        }
        public String getName() {
            return name.loadKDString();
        }
    }

    public enum CatalogEnum {
        /**
         * The constant names are lowercase, so compare stored category values through getCode ("0"
         * static, "1" dynamic) rather than by name.
         */
        relation("0",new MultiLangEnumBridge("静态股比", "InvRelationTypeConstant_2", "fi-bcm-common")),
        change_type("1",new MultiLangEnumBridge("动态股比", "InvRelationTypeConstant_3", "fi-bcm-common"));
        private String code;
        private MultiLangEnumBridge name;
        CatalogEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }
        public String getCode() {
            return code;
        }
        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * Builds a new HashMap on each call, so a caller may change its copy without affecting others.
     * It holds 25 codes: D, A, M, SLU, DLU and UD1 to UD20, where UDn maps to CustomRelaTypen. A
     * code outside this set gives null from get.
     */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        Map<String, InvRelaTypeEnum> code2RelaTypeEnum = new HashMap<>(16);
        code2RelaTypeEnum.put("D", InvRelaTypeEnum.DirectRelaType);
        code2RelaTypeEnum.put("A", InvRelaTypeEnum.INDirectRelaType);
        code2RelaTypeEnum.put("M", InvRelaTypeEnum.MultiRelaType);
        code2RelaTypeEnum.put("SLU", InvRelaTypeEnum.SameLevelRelaType);
        code2RelaTypeEnum.put("DLU", InvRelaTypeEnum.MinRelaType);
        code2RelaTypeEnum.put("UD1", InvRelaTypeEnum.CustomRelaType1);
        code2RelaTypeEnum.put("UD2", InvRelaTypeEnum.CustomRelaType2);
        code2RelaTypeEnum.put("UD3", InvRelaTypeEnum.CustomRelaType3);
        code2RelaTypeEnum.put("UD4", InvRelaTypeEnum.CustomRelaType4);
        code2RelaTypeEnum.put("UD5", InvRelaTypeEnum.CustomRelaType5);
        code2RelaTypeEnum.put("UD6", InvRelaTypeEnum.CustomRelaType6);
        code2RelaTypeEnum.put("UD7", InvRelaTypeEnum.CustomRelaType7);
        code2RelaTypeEnum.put("UD8", InvRelaTypeEnum.CustomRelaType8);
        code2RelaTypeEnum.put("UD9", InvRelaTypeEnum.CustomRelaType9);
        code2RelaTypeEnum.put("UD10", InvRelaTypeEnum.CustomRelaType10);
        code2RelaTypeEnum.put("UD11", InvRelaTypeEnum.CustomRelaType11);
        code2RelaTypeEnum.put("UD12", InvRelaTypeEnum.CustomRelaType12);
        code2RelaTypeEnum.put("UD13", InvRelaTypeEnum.CustomRelaType13);
        code2RelaTypeEnum.put("UD14", InvRelaTypeEnum.CustomRelaType14);
        code2RelaTypeEnum.put("UD15", InvRelaTypeEnum.CustomRelaType15);
        code2RelaTypeEnum.put("UD16", InvRelaTypeEnum.CustomRelaType16);
        code2RelaTypeEnum.put("UD17", InvRelaTypeEnum.CustomRelaType17);
        code2RelaTypeEnum.put("UD18", InvRelaTypeEnum.CustomRelaType18);
        code2RelaTypeEnum.put("UD19", InvRelaTypeEnum.CustomRelaType19);
        code2RelaTypeEnum.put("UD20", InvRelaTypeEnum.CustomRelaType20);
        return code2RelaTypeEnum;
    }


}
