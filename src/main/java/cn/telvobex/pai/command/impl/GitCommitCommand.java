/*
 * Commits the repository's uncommitted changes with a message from -m or, if that is empty, from a
 * prompt. If the repository at the work directory has an origin URL, it first gets credentials
 * through CliUtil.getRemoteGitInfo and pulls master through CliUtil.pull. It then reads the status
 * and commits only the paths listed as uncommitted changes.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONObject;

import java.io.File;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.lib.StoredConfig;

@Cmd(group = CommandGroup.GIT, name = "commit", desc = "提交代码到本地Git仓库",
        parent = RootCommand.class, order = 3)
public class GitCommitCommand extends BaseCommand {

    public GitCommitCommand() {
        withHelpOption().addOption("m", "message", true, "提交信息");
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        sb.append(CharSequenceUtil.format(" {} {} -m 提交说明", pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String message = commandLine.getOptionValue("message");
        // isEmpty, not isBlank, decides on prompting: a missing option prompts, while -m "  "
        // skips the prompt and is then rejected by the blank check below.
        if (CharSequenceUtil.isEmpty(message)) {
            // 未通过参数指定时提示输入
            message = CliUtil.inputValue("请输入提交信息：", false);
        }
        if (CharSequenceUtil.isBlank(message)) {
            Console.error("缺少参数： -m 提交信息 或 --message 提交信息");
            return;
        }
        String workPath = CliUtil.getWorkDirPath();
        File gitFolder = FileUtil.file(workPath, ".git");
        if (!gitFolder.exists() || !gitFolder.isDirectory()) {
            Console.error("当前所在位置可能不是工程根目录或未使用 pai init 进行初始化");
            return;
        }

        try (Git git = Git.open(gitFolder.getParentFile())) {
            StoredConfig config = git.getRepository().getConfig();

            // Without an origin URL, as after init, the pull is skipped and the commit is local
            // only.
            if (CharSequenceUtil.isNotEmpty(config.getString("remote", "origin", "url"))) {

                // The lookup uses the work directory's last path segment as project name and
                // passes "clone" as the command name.
                String name = FileUtil.getName(workPath);
                JSONObject json = CliUtil.getRemoteGitInfo(name, "clone");
                // A null lookup abandons the whole command, so no local commit is made either.
                if (json == null) return;

                String username = json.getStr("username");
                String password = json.getStr("password");

                CliUtil.pull(git, username, password, "master");
            }

            Status status = git.status().call();

            // Uncommitted changes cover staged and modified tracked files but not untracked ones,
            // so with only new, never-added files the else branch prints the hint.
            Set<String> changes = status.getUncommittedChanges();

            if (!changes.isEmpty()) {

                CommitCommand commit = git.commit();
                changes.forEach(file -> {
                    Console.log(file);
                    // setOnly limits the commit to these paths; since the set holds every
                    // uncommitted change, modified tracked files are committed even if never
                    // staged with add.
                    commit.setOnly(file);
                });
                commit.setMessage(message).call();
                Console.log("提交代码成功!");
            } else {
                Console.log("请先添加要提交的文件或对已添加版本控制的文件进行修改并保存！");
            }
        } catch (CheckoutConflictException e) {
            Console.error("版本冲突，请用IDE工具拉取并解决冲突");
        } catch (Exception e) {
            Console.error("提交代码失败!");
            CliUtil.debug(e);
        }
    }
}
