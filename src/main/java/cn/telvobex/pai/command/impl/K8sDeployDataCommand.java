/*
 * Registers the "data" deploy subcommand, which uses the shared options and runs the parent's
 * deployment flow with type code "4".
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "data", desc = "部署数据中台工程"
        , parent = K8sDeployCommand.class, order = 4)
public class K8sDeployDataCommand extends K8sDeployCommand {

    public K8sDeployDataCommand() {
        commonWithHelpOption();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        execute(commandLine, "4");
    }

    @Override
    protected String example() {
        return super.commonExample();
    }
}
