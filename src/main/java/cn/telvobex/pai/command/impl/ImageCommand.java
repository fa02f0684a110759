/*
 * Parent "image" command that only prints usage when run. The list and publish subcommands extend
 * it and name it as their parent.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.Cmd;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.OTHER, name = "image", desc = "Docker镜像管理", parent = RootCommand.class, order = 2)
public class ImageCommand extends BaseCommand{

    public ImageCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        usage();
    }
}
