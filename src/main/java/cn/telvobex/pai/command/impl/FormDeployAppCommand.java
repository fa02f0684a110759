/*
 * Deploys an APP form: the subcommand adds no options beyond help, and doit forwards the command
 * line with the literal "app" to the inherited two-argument execute.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.text.CharSequenceUtil;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "app", desc = "发布APP表单", parent = FormDeployCommand.class, order = 1, mode = Mode.NONE)
public class FormDeployAppCommand extends FormDeployCommand {

    public FormDeployAppCommand() {
        withHelpOption();
    }


    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        // Yields " P N -n form_test_a" for CLI name P and command name N.
        return CharSequenceUtil.format(" {} {} -n form_test_a", pai, name);
    }


    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        super.execute(commandLine, "app");
    }
}
