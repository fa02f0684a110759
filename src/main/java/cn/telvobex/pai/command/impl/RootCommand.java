/*
 * Defines the top-level command that the other commands name as their parent; on its own it only
 * prints usage. Its help text comes from explain and template.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.CmdUtil;
import cn.hutool.core.text.CharSequenceUtil;

import org.apache.commons.cli.CommandLine;

/**
 * Root 命令
 */
@Cmd(group = CommandGroup.NONE, name = "root", desc = "", order = 1)
public class RootCommand extends BaseCommand {

    public RootCommand() {
        withHelpOption();
    }

    @Override
    protected String explain() {
        // Boolean.TRUE.equals treats a null from isSimple as not simple. Only an explicit TRUE
        // drops the second line describing the lifecycle.
        return CharSequenceUtil.format("{} 是一款针对开发团队设计的简单好用的开发辅助工具", CliUtil.getPaiName())
                .concat(Boolean.TRUE.equals(CmdUtil.isSimple()) ? ""
                        : "\n贯穿了整个套件的生命周期：创建工程 -> 代码生成 -> 单元测试 -> 工程运行 -> 代码托管 -> 环境部署 -> 信息查看");
    }

    @Override
    protected String template() {
        // The {} placeholder is left for the usage output to fill in.
        return "{} <命令> [参数选项]";
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // Running the root command with no subcommand just prints usage.
        usage();
    }
}
