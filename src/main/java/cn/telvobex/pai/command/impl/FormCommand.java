/*
 * Acts as the "form" group under the root command: it registers only the help option, and doit
 * just calls usage, so invoking it alone does nothing beyond that.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.CODE, name = "form", parent = RootCommand.class, desc = "表单管理", order = 4, mode = Mode.NONE)
public class FormCommand extends BaseCommand {

    public FormCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        usage();
    }
}
