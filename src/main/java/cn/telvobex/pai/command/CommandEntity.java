/*
 * Holds one command's metadata as a plain mutable bean: the implementing class name, its name and
 * description, ordering numbers for itself and its group, the group description, and child
 * commands keyed by name, so nested objects form a command tree. Getters return the stored value
 * as is and setters replace it, with no checks or defaults.
 */
package cn.telvobex.pai.command;

import java.util.Map;

/**
 * 命令信息，由 @Cmd 注解生成，用于命令查找、帮助及建议
 */
public class CommandEntity {

    /**
     * 命令实现类的类名
     */
    private String clazz;

    private String name;

    private String desc;

    /**
     * Boxed Integer, so both order fields stay null until set and any code comparing them has to
     * allow for that.
     */
    private Integer order;

    private Integer groupOrder;

    private String groupDesc;

    /**
     * 子命令，按名称索引
     */
    private Map<String, CommandEntity> subs;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(Integer groupOrder) {
        this.groupOrder = groupOrder;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public Map<String, CommandEntity> getSubs() {
        return subs;
    }

    public void setSubs(Map<String, CommandEntity> subs) {
        this.subs = subs;
    }
}
