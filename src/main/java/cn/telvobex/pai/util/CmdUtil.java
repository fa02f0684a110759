/*
 * Turns a raw argument array into a runnable command by matching its tokens against a tree of
 * command classes. loadCommands scans the implementation package once for Command subclasses and
 * caches them. findSubs and getCommandEntity recurse over that set to hang each class under its
 * annotated parent, keeping only the classes allowed by the MODE in .profile. getCommand walks the
 * tokens down the tree, and a shared context keeps the original arguments so retryForAuthTimeout
 * can log in with remembered credentials and replay them.
 */
package cn.telvobex.pai.util;

import cn.telvobex.pai.command.Command;
import cn.telvobex.pai.command.CommandContext;
import cn.telvobex.pai.command.CommandEntity;
import cn.telvobex.pai.command.Constants;
import cn.telvobex.pai.command.ErrorCommand;
import cn.telvobex.pai.command.impl.RootCommand;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.setting.Setting;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pai命令行工具类
 */
public class CmdUtil {

    /**
     * Holds the original arguments and the retry flag across getCommand and retryForAuthTimeout.
     */
    private static CommandContext context = new CommandContext();

    private static Set<Class<?>> commandSet = null;

    private CmdUtil() {
    }

    /**
     * 加载所有的CLI接口
     */
    public static Set<Class<?>> loadCommands() {
        if (commandSet == null) {
            commandSet = ClassUtil.scanPackageBySuper(Constants.CMD_IMPL_PACKAGE, Command.class);
        }
        return commandSet;
    }

    /**
     * 查找子接口
     */
    public static Map<String, CommandEntity> findSubs(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        return findSubs(loadCommands(), clazz);
    }

    /**
     * 查找子接口
     */
    public static Map<String, CommandEntity> findSubs(Set<Class<?>> classSet, Class<?> parent) {
        // MODE is read again on every call, including each recursive level. A class marked
        // Mode.NONE is always kept; any other class is kept only when MODE equals its mode's
        // value, so with no MODE set only NONE classes remain.
        String mode = new Setting(".profile").get("MODE");
        Iterator<Class<?>> iterator = classSet.iterator();
        // A later class with the same name replaces the earlier class's entity under that key.
        Map<String, CommandEntity> subs = new LinkedHashMap<>(5);
        while (iterator.hasNext()) {
            Class<?> clazz = iterator.next();
            // 判断是否子接口
            Cmd cmd = clazz.getAnnotation(Cmd.class);
            // 判断是否使用
            if (!Mode.NONE.equals(cmd.mode()) && !cmd.mode().is(mode)) {
                continue;
            }
            if (cmd.parent().equals(parent)) {
                CommandEntity entity = getCommandEntity(clazz, classSet);
                subs.put(entity.getName(), entity);
            }
        }
        return subs;
    }

    /**
     * 获取回调接口信息
     */
    private static CommandEntity getCommandEntity(Class<?> clazz, Set<Class<?>> classSet) {
        CommandEntity commandEntity = new CommandEntity();
        commandEntity.setClazz(clazz.getName());
        Cmd cmd = clazz.getAnnotation(Cmd.class);
        if (cmd != null) {
            commandEntity.setName(cmd.name());
            commandEntity.setDesc(cmd.desc());
            commandEntity.setOrder(cmd.order());
            commandEntity.setGroupOrder(cmd.group().getOrder());
            commandEntity.setGroupDesc(cmd.group().getDesc());
            // 获取子接口
            commandEntity.setSubs(findSubs(classSet, clazz));
        }
        return commandEntity;
    }

    /**
     * 根据命令行实体提供命令行接口
     */
    private static Command newInstance(CommandEntity entity) {
        if (entity == null) {
            return new ErrorCommand();
        }
        return ReflectUtil.newInstance(entity.getClazz());
    }

    /**
     * 获取命令
     */
    public static Command getCommand(String[] args) {
        // During a retry the stored arguments are kept, so running the login command does not
        // overwrite the command that must be run again.
        if (!context.isRetried()) {
            context.setArgs(args);
        }
        CommandEntity root = getCommandEntity(RootCommand.class, loadCommands());

        if (ArrayUtil.isEmpty(args) || args[0].startsWith("-")) {
            Command command = newInstance(root);
            command.setArgs(args);
            return command;
        }

        // 根据输入的命令查找具体的命令行接口
        CommandEntity entity = null;
        List<String> argsList = null;
        // Example: for args a b -x where b is a sub of a, i=0 picks a, i=1 picks b from a's subs,
        // and i=2 meets -x, so b gets [-x]. If a is unknown, i=1 breaks with entity null and an
        // ErrorCommand results.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") || (i > 0 && entity == null)) {
                argsList = Arrays.asList(args).subList(i, args.length);
                break;
            }
            if (i == 0) {
                entity = root.getSubs().get(arg);
            } else {
                Map<String, CommandEntity> subs = entity.getSubs();
                // A command with no subs ends the walk, and this token and all after it become its
                // arguments.
                if (subs.isEmpty()) {
                    argsList = Arrays.asList(args).subList(i, args.length);
                    break;
                }
                entity = subs.get(arg);
            }
        }

        // If every token named a command, argsList stays null and the command gets null arguments.
        Command command = newInstance(entity);
        // The error command receives the full original arguments rather than the tail.
        if (command instanceof ErrorCommand) {
            command.setArgs(args);
        } else {
            command.setArgs(argsList == null ? null : argsList.toArray(new String[0]));
        }
        return command;
    }


    /**
     * 是否为简化版命令行工具
     */
    public static Boolean isSimple() {
        String mode = new Setting(".profile").get("MODE");
        return Mode.SIMPLE.is(mode);
    }

    /**
     * 尝试是否需要登录
     */
    public static void retryForAuthTimeout() {
        // Reached again while a retry is running: the flag is cleared and the manual-login hint is
        // printed, so there is no second login attempt.
        if (context.isRetried()) {
            context.setRetry(false);
        } else {
            String[] loginArgs = TicketUtil.getLoginArgs();
            if (loginArgs.length > 0) {
                try {
                    context.setRetry(true);
                    Console.log("未登录或登录已过期，将通过记住的账号密码尝试登录...");
                    getCommand(loginArgs).run();
                } catch (Exception ignore) {
                    Console.log("记住的账号密码可能已失效请手动登录，如需记住账号密码使用 --store 选项。");
                }
                try {
                    // Replays the original arguments with the retry flag still set, so an auth
                    // failure inside reaches the branch above. A successful run returns before the
                    // hint is printed.
                    getCommand(context.getArgs()).run();
                    return;
                } catch (Exception ignore) {
                }
            }
        }
        Console.log(CharSequenceUtil.format("未登录或登录已过期，执行 {} login -h 查看更多帮助。", CliUtil.getPaiName()));
        Console.log();
    }

}
