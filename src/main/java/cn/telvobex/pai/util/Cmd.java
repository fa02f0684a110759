package cn.telvobex.pai.util;

import cn.telvobex.pai.command.Command;
import cn.telvobex.pai.command.CommandGroup;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Pai命令行注解类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Cmd {

    /**
     * 获取分组
     */
    CommandGroup group() default CommandGroup.NONE;

    /**
     * 获取命令的名字
     */
    String name() default "unknown";

    /**
     * 获取命令的说明
     */
    String desc() default "Pai command";

    /**
     * 获取上级命令
     */
    Class<?> parent() default Command.class;

    /**
     * 获取排序
     */
    int order();

    /**
     * 获取模式字段(简化版/标准版)
     */
    Mode mode() default Mode.STANDARD;

}
