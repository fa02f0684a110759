/*
 * Groups commands for help output: BaseCommand sorts sub-commands by a group's order and prints
 * its description as a heading, except for NONE, which gets none.
 */
package cn.telvobex.pai.command;

/**
 * 命令分组, 会影响排列顺序
 */
public enum CommandGroup {

    /**
     * 无分组
     */
    NONE(0, ""),

    /**
     * 基础命令
     */
    BASE(1, "基础命令"),

    /**
     * 工具命令
     */
    TOOLS(2, "辅助工具"),

    /**
     * 代码命令
     */
    CODE(3, "开发调试"),

    /**
     * Git
     */
    GIT(4, "代码管理（Git）"),

    /**
     * 部署
     */
    KUBERNETS(5, "部署管理（Kubernetes）"),

    /**
     * 其他
     */
    OTHER(6, "其他");

    private final Integer order;

    private final String desc;


    // 构造器默认也只能是private, 从而保证构造函数只能在内部使用
    CommandGroup(int orderBy, String desc) {
        this.order = orderBy;
        this.desc = desc;
    }

    /**
     * Matches the order's decimal text, e.g. "3" gives CODE; unknown or null text returns null.
     */
    public static CommandGroup getByOrder(String orderBy) {
        for (CommandGroup value : values()) {
            if (value.getOrder().toString().equals(orderBy)) {
                return value;
            }
        }
        return null;
    }


    public Integer getOrder() {
        return order;
    }

    public String getDesc() {
        return desc;
    }
}
