// Stand-in for the host platform's coding rules: the kinds of a segment of a number (its value in a
// form's combo, and its description).
package kd.bos.coderule.enums;

public enum CodeRuleEntryTypeEnum {

    TYPE_FIX_TEXT("fixtext", "固定值"), TYPE_SEQ("seq", "流水号"), TYPE_RANDOM_NUMBER("random", "随机码"),
    TYPE_SYSTEM_TIME_FIELD("systime", "系统时间字段");

    private final String typeStr;
    private final String desc;

    CodeRuleEntryTypeEnum(String typeStr, String desc) {
        this.typeStr = typeStr;
        this.desc = desc;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public String getDesc() {
        return desc;
    }

    /** The kind of that value, or null. */
    public static CodeRuleEntryTypeEnum getEnums(String typeStr) {
        for (CodeRuleEntryTypeEnum type : values()) {
            if (type.typeStr.equals(typeStr)) {
                return type;
            }
        }
        return null;
    }
}
