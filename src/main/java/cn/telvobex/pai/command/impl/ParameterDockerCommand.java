/*
 * Lists Docker project skeleton parameters by calling the inherited post with type "5", which
 * requests /cli/project/param/5.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "docker", desc = "Docker工程项目骨架参数", parent = ParameterCommand.class,order = 5)
public class ParameterDockerCommand extends ParameterCommand{

    public ParameterDockerCommand(){
        this.withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        post("5");
    }
}
