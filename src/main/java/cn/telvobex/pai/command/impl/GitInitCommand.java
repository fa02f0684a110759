/*
 * Initializes a Git repository in the work directory with JGit and prints whether it worked; the
 * Git handle that init returns is closed right after the success message.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.Git;

@Cmd(group = CommandGroup.GIT, name = "init", desc = "将当前目录初始化为本地Git仓库",
        parent = RootCommand.class, order = 1)
public class GitInitCommand extends BaseCommand {

    public GitInitCommand() {
        withHelpOption();
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        sb.append(CharSequenceUtil.format(" {} {}", pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String workPath = CliUtil.getWorkDirPath();
        try {
            Git git = Git.init().setDirectory(FileUtil.file(workPath)).call();
            // try (git) uses the existing variable as the resource, so close runs after the log
            // line even if printing throws.
            try (git) {
                Console.log("Git仓库初始化成功 !");
            }
        } catch (Exception e) {
            // Any exception from init or close lands here; details appear only through
            // CliUtil.debug.
            Console.error("Git仓库初始化失败 !");
            CliUtil.debug(e);
        }
    }
}
