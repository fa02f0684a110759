/*
 * Stages the paths given as positional arguments into the Git repository at the work directory,
 * using JGit. The work directory must contain a .git folder. Each argument is checked and staged
 * on its own, so a missing path or a Git error is reported without stopping the rest.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

@Cmd(group = CommandGroup.GIT, name = "add", desc = "将代码添加到本地Git仓库",
        parent = RootCommand.class, order = 2)
public class GitAddCommand extends BaseCommand {

    public GitAddCommand() {
        withHelpOption();
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        sb.append(CharSequenceUtil.format(" {} {} .", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} *", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} README.md src", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        // The pathspecs are the positional arguments, not option values; e.g. add README.md src
        // yields two entries.
        String[] pathspecs = getArgs();

        if (pathspecs == null || pathspecs.length == 0) {
            Console.error("缺少参数，更多信息请输入 -h 查看帮助");
            return;
        }

        String workPath = CliUtil.getWorkDirPath();

        File gitFolder = FileUtil.file(workPath, ".git");
        if (!gitFolder.exists() || !gitFolder.isDirectory()) {
            Console.error("当前所在位置可能不是工程根目录或未使用 pai init 进行初始化");
            return;
        }

        // The parent of .git is the work directory, so patterns are staged relative to it; the
        // repository is closed after the last path.
        try (Git git = Git.open(gitFolder.getParentFile())) {
            Arrays.stream(pathspecs).forEach(pathspec -> {
                try {
                    // A path is staged if it is ".", exists relative to the process's current
                    // directory, or exists under the work directory; anything else is reported as
                    // missing.
                    if (".".equals(pathspec) ||
                            FileUtil.exist(pathspec) ||
                            FileUtil.exist(workPath, pathspec)) {
                        git.add().addFilepattern(pathspec).call();
                        Console.log("add -> {}", pathspec);
                    } else {
                        Console.error("路径 '{}' 不存在", pathspec);
                    }
                } catch (GitAPIException e) {
                    Console.error("failed -> {} ", pathspec);
                    CliUtil.debug(e);
                }
            });
        } catch (Exception ex) {
            Console.error(ex, "添加代码失败 !");
        }
    }
}
