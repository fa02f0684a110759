/*
 * Registers the "front" deploy subcommand, which runs the parent's flow with type code "2". It is
 * the one subcommand that also adds the profile option, which execute sends as "profile".
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "front", desc = "部署前端工程"
        , parent = K8sDeployCommand.class, order = 2)
public class K8sDeployFrontCommand extends K8sDeployCommand {

    public K8sDeployFrontCommand() {
        commonWithHelpOption();
        withHelpOption().addOption("P", "profile", true, "Profile");
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        execute(commandLine, "2");
    }

    @Override
    protected String example() {
        return super.commonExample();
    }
}
