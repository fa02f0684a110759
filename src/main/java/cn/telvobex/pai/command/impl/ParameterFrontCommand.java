/*
 * Lists front-end project skeleton parameters by calling the inherited post with type "2", which
 * requests /cli/project/param/2.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "front", desc = "前端工程项目骨架参数", parent = ParameterCommand.class,order = 2)
public class ParameterFrontCommand extends ParameterCommand{

    public ParameterFrontCommand(){
        this.withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        post("2");
    }
}
