/*
 * Parent command for widget management: run alone it prints usage. It also holds the checks and
 * cleanup shared by the widget subcommands that extend it. Those subcommands call isProjectRoot
 * and checkName before they do any work, and call clear afterwards to delete the build, template
 * and templatelist.properties entries in the Tangram directory.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.CODE, name = "widget", desc = "小组件管理", parent = RootCommand.class, order = 3, mode = Mode.NONE)
public class WidgetCommand extends BaseCommand {
    public WidgetCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine line) throws Exception {
        usage();
    }

    /**
     * Succeeds only when package.json sits in the working directory. Otherwise it prints the error
     * itself, so callers just return on false.
     */
    protected boolean isProjectRoot() {
        String current = CliUtil.getWorkDirPath();
        //前端工程根目录判断：存在package.json文件
        if (FileUtil.file(current, "package.json").exists()) {
            return true;
        }

        Console.error("请先进入前端工程根目录再操作");
        return false;
    }

    protected boolean checkName(String widget) {
        // The pattern admits lowercase letters and underscores, starting with a letter.
        return CliUtil.isMatch("[a-z][a-z_]*", widget, "小组件名称无效，由小写英文字母及下划线组成，以字母开头。更多信息请输入 -h 查看帮助");
    }

    protected void clear() {
        String tangramPath = CliUtil.detectTangram();
        FileUtil.del(FileUtil.file(tangramPath, "build"));
        FileUtil.del(FileUtil.file(tangramPath, "template"));
        FileUtil.del(FileUtil.file(tangramPath, "templatelist.properties"));
    }
}
