/*
 * Groups the widget creation subcommands under the widget command; when run on its own it only
 * registers the help option and prints usage.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;

import org.apache.commons.cli.CommandLine;

/**
 * 创建小组件
 */
@Cmd(name = "create", desc = "创建小组件", parent = WidgetCommand.class, order = 1, mode = Mode.NONE)
public class WidgetCreateCommand extends WidgetCommand {

    public WidgetCreateCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        usage();
    }

}
