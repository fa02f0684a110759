/*
 * Groups the widget compile subcommands under the widget command. Run alone it prints usage, and
 * subclasses such as the app compiler inherit the shared widget checks.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "compile", desc = "编译小组件", parent = WidgetCommand.class, order = 2, mode = Mode.NONE)
public class WidgetCompileCommand extends WidgetCommand {
    public WidgetCompileCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine line) throws Exception {
        usage();
    }

}
