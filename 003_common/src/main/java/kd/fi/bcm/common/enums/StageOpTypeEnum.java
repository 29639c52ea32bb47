/*
 * Enumerates the report stage operations start, promote, submit and return, each with a one-letter
 * code, a localized label and an item key. getEnumByCode maps a stored code back to its constant.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * 报表操作
 */
public enum StageOpTypeEnum {
    /**
     * The codes are A, B, C and H, not consecutive letters, so code them by value and not by
     * position.
     */
    START("A", new MultiLangEnumBridge("报表启动", "StageOpTypeEnum_4", "fi-bcm-common"), "stagestart"),
    APPR("B", new MultiLangEnumBridge("报表提升", "StageOpTypeEnum_2", "fi-bcm-common"), "stageappr"),
    COMMIT("C", new MultiLangEnumBridge("报表提交", "StageOpTypeEnum_1", "fi-bcm-common"), "stagecommit"),
    BACK("H", new MultiLangEnumBridge("报表打回", "StageOpTypeEnum_3", "fi-bcm-common"), "stageback");

    private final String code;
    private final MultiLangEnumBridge bridge;
    private final String item;

    StageOpTypeEnum(String code, MultiLangEnumBridge bridge, String item) {
        this.code = code;
        this.bridge = bridge;
        this.item = item;
    }


    public String getCode() {
        return code;
    }

    /**
     * The label is resolved in the current language at call time, not when the enum is loaded.
     */
    public String getText() {
        return this.bridge.loadKDString();
    }

    public String getItem() {
        return item;
    }

    /**
     * Linear scan over the four constants; "C" gives COMMIT, while an unknown or null code gives
     * null, which callers must check.
     */
    public static StageOpTypeEnum getEnumByCode(String code){
        Optional<StageOpTypeEnum> first = Arrays.stream(StageOpTypeEnum.values()).filter(e -> Objects.equals(e.getCode(), code)).findFirst();
        return first.orElse(null);
    }
}
