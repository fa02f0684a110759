/*
 * Registers the "docker" deploy subcommand, which uses the shared options and the shared examples
 * and runs the parent's deployment flow with type code "5".
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

/**
 * 部署Docker工程
 */
@Cmd(name = "docker", desc = "部署Docker工程"
        , parent = K8sDeployCommand.class, order = 5)
public class K8sDeployDockerCommand extends K8sDeployCommand {

    public K8sDeployDockerCommand() {
        commonWithHelpOption();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        execute(commandLine, "5");
    }

    @Override
    protected String example() {
        return super.commonExample();
    }
}
