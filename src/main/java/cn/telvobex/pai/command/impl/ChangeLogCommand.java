/*
 * Prints the bundled change log, which is loaded with hutool Setting from change.log. Each group
 * is treated as a version and printed with its entries underneath.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.lang.Console;
import cn.hutool.setting.Setting;

import org.apache.commons.cli.CommandLine;

/**
 * pai changelog 命令
 */
@Cmd(group = CommandGroup.BASE, name = "changelog", desc = "更新日志", parent = RootCommand.class, order = 3)
public class ChangeLogCommand extends BaseCommand {

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        Setting setting = new Setting("change.log");
        setting.getGroups().forEach(group -> {
            Console.log("版本：".concat(group));
            Console.log("日志：");
            // Each key=value entry prints as " key.value". For example, entry 1=fix under group
            // 1.0.0 prints " 1.fix" after "版本：1.0.0".
            setting.getSetting(group).forEach((key, value) -> Console.log(" ".concat(key).concat(".").concat(value)));
            Console.log();
        });
    }
}
