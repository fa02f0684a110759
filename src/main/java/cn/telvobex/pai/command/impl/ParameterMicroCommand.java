/*
 * Lists APP mini-program project skeleton parameters by calling the inherited post with type "3",
 * which requests /cli/project/param/3.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "micro", desc = "APP小程序工程项目骨架参数", parent = ParameterCommand.class,order = 3)
public class ParameterMicroCommand extends ParameterCommand{

    public ParameterMicroCommand(){
        this.withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        post("3");
    }
}
