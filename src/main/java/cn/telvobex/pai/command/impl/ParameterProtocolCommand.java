/*
 * Registers the "protocol" subcommand under the parameter command; running it calls the inherited
 * post with the type code "6".
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

/**
 * Parameter Protocol 命令
 */
@Cmd(name = "protocol", desc = "物联协议工程项目骨架参数", parent = ParameterCommand.class, order = 6)
public class ParameterProtocolCommand extends ParameterCommand {

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        this.post("6");
    }
}
