/*
 * Lists the CLI modes a command can be tied to. Each mode has a value matched against the MODE
 * setting and a description, and get maps a setting string back to its constant.
 */
package cn.telvobex.pai.util;

/**
 * 命令行模式
 */
public enum Mode {

    NONE("", "所有"),
    STANDARD("standard", "标准版"),
    SIMPLE("simple", "简化版"),
    ;

    /**
     * 命令行模式
     */
    private final String value;

    /**
     * 命令行模式描述
     */
    private final String desc;

    Mode(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * 根据值获取模式
     */
    public static Mode get(String value) {
        // The first constant whose value equals the input is returned; an unknown or null input
        // gives NONE.
        for (Mode mode : Mode.values()) {
            if (mode.is(value)) {
                return mode;
            }
        }
        return NONE;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 是否是某个模式
     */
    public boolean is(String value) {
        return getValue().equals(value);
    }
}
