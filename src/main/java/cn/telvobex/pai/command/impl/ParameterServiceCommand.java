/*
 * Registers the "service" subcommand under the parameter command, with a help option; running it
 * calls the inherited post with the type code "1".
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

/**
 * Parameter Service 命令
 */
@Cmd(name = "service", desc = "后端工程项目骨架参数", parent = ParameterCommand.class, order = 1)
public class ParameterServiceCommand extends ParameterCommand {

    public ParameterServiceCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        this.post("1");
    }
}
