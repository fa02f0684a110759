/*
 * Deploys a backend project. It adds the shared options plus -P/--profile, passes the parsed line
 * to the inherited execute with the fixed argument "1", and reuses the shared example text.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "service", desc = "部署后端工程",parent = K8sDeployCommand.class,order = 1)
public class K8sDeployServiceCommand extends K8sDeployCommand{

    public K8sDeployServiceCommand(){
        this.commonWithHelpOption();
        this.withHelpOption().addOption("P","profile",true,"Profile");
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        execute(commandLine,"1");
    }

    @Override
    protected String example() {
        return super.commonExample();
    }
}
