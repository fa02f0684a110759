/*
 * Pulls the latest master branch into the Git repository at the current working directory. It
 * first checks that the working directory has a .git folder. It then fetches credentials and
 * identity from CliUtil.getRemoteGitInfo, keyed by the folder name and this command's name. It
 * writes that identity into the repository's local config and pulls master with those credentials.
 * Checkout conflicts get their own message; any other failure is printed and passed to
 * CliUtil.debug.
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

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.lib.StoredConfig;

@Cmd(group = CommandGroup.GIT, name = "pull", desc = "从远端Git仓库拉取工程代码到本地", parent = RootCommand.class, order = 6)
public class GitPullCommand extends BaseCommand {

    public GitPullCommand() {
        withHelpOption();
    }

    @Override
    public String example() {
        final String pai = CliUtil.getPaiName();
        final String name = name();
        final StringBuilder result = new StringBuilder();
        result.append(CharSequenceUtil.format(" {} {}", pai, name));
        return result.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        final String workPath = CliUtil.getWorkDirPath();
        final File gitFolder = FileUtil.file(workPath, ".git");
        // The check looks only at the working directory itself, so running from a subfolder of the
        // project stops here instead of searching upward for .git.
        if (!gitFolder.exists() || !gitFolder.isDirectory()) {
            Console.error("请进入工程根目录再操作!");
            return;
        }
        // The last path component becomes the project name, e.g. a work path ending in /pai-demo
        // looks up "pai-demo".
        final String name = FileUtil.getName(workPath);
        final JSONObject json = CliUtil.getRemoteGitInfo(name, name());
        // A null result ends the command without printing anything here.
        if (json == null) {
            return;
        }
        final String username = json.getStr("username");
        final String password = json.getStr("password");
        // Login and display name are joined, e.g. "u1" and "Demo" give "u1 - Demo".
        final String realName = json.getStr("loginName") + " - " + json.getStr("name");
        final String email = json.getStr("email");
        //拉取最新的代码
        try (final Git git = Git.open(gitFolder.getParentFile())) {
            final StoredConfig config = git.getRepository().getConfig();
            config.setString("user", null, "name", realName);
            config.setString("user", null, "email", email);
            config.save();
            CliUtil.pull(git, username, password, "master");
            Console.log("代码已更新到最新版本!");
        } catch (CheckoutConflictException e) {
            Console.error("版本冲突，请用IDE工具拉取并解决冲突");
        } catch (Exception e) {
            Console.error("拉取代码失败! {} ", e.getMessage());
            CliUtil.debug(e);
        }
    }
}
