/*
 * Lists data platform project skeleton parameters by calling the inherited post with type "4",
 * which requests /cli/project/param/4.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "data", desc = "数据中台工程项目骨架参数", parent = ParameterCommand.class,order = 4)
public class ParameterDataCommand extends ParameterCommand{

    public ParameterDataCommand(){
        this.withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        post("4");
    }
}
