/*
 * Web-only form deploy: it keeps the -n, -p and -D options added by the parent constructor and its
 * execute, but fixes the type to "web", so only meta.json and web/<name>.js are uploaded.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.text.CharSequenceUtil;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "web", desc = "发布WEB表单", parent = FormDeployCommand.class, order = 2, mode = Mode.NONE)
public class FormDeployWebCommand extends FormDeployCommand {

    public FormDeployWebCommand() {
        withHelpOption();
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = this.name();
        return CharSequenceUtil.format(" {} {} -n form_test_a", pai, name);
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        super.execute(commandLine,"web");
    }

}
