/*
 * Pushes the working-directory repository to its remote, setting up the remote on first use. After
 * the same .git and getRemoteGitInfo checks as pull, it looks at remote.origin.url. If that is
 * empty, it writes the origin, fetch refspec, identity and master tracking, and marks the run as
 * first. Otherwise it refreshes the identity and pulls master before pushing. checkPushed checks
 * every push result. After a first push it also creates and pushes a develop branch and calls
 * CliUtil.addGitBranch. If a first run fails, the origin url is blanked so the next run repeats
 * the setup.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

@Cmd(group = CommandGroup.GIT, name = "push", desc = "将本地工程代码推送到远端Git仓库", parent = RootCommand.class, order = 5)
public class GitPushCommand extends BaseCommand {

    public GitPushCommand() {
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
        if (!gitFolder.exists() || !gitFolder.isDirectory()) {
            Console.error("当前位置不是一个有效的Git工程，请先进入工程根目录再操作!");
            return;
        }
        final String name = FileUtil.getName(workPath);
        final JSONObject json = CliUtil.getRemoteGitInfo(name, name());
        if (json == null) {
            return;
        }
        final String username = json.getStr("username");
        final String password = json.getStr("password");
        final String realName = json.getStr("loginName") + " - " + json.getStr("name");
        final String email = json.getStr("email");
        final String url = json.getStr("url");
        // Both variables are declared outside the try so the catch block can roll back the origin
        // url written on a first run.
        boolean isFirst = false;
        StoredConfig config = null;
        try (final Git git = Git.open(gitFolder.getParentFile())) {
            config = git.getRepository().getConfig();
            // isEmpty is true for a missing key and for the empty string that the rollback writes,
            // so a rolled-back repository takes this branch again.
            if (StrUtil.isEmpty(config.getString("remote", "origin", "url"))) {
                //第一次代码提交
                config.setString("remote", "origin", "url", url);
                config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
                config.setString("user", null, "name", realName);
                config.setString("user", null, "email", email);
                // Tracking origin's master lets the later pulls in the else branch work against
                // master.
                config.setString("branch", "master", "remote", "origin");
                config.setString("branch", "master", "merge", "refs/heads/master");
                config.save();
                isFirst = true;
            } else {
                config.setString("user", null, "name", realName);
                config.setString("user", null, "email", email);
                config.save();
                // Pulling first brings remote commits in before pushing; a conflicting merge
                // surfaces as CheckoutConflictException and is reported by the first catch.
                CliUtil.pull(git, username, password, "master");
            }
            //推送代码
            checkPushed(git.push().setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
                    .setProgressMonitor(new TextProgressMonitor()).call());
            // Reached only when checkPushed accepted every ref update of the push.
            Console.log("推送代码成功 !");
            if (isFirst) {
                //针对空仓库首次push创建保护分支
                try {
                    // Any failure in this block is caught locally. The master push is still
                    // reported as successful, and the origin url is not rolled back.
                    git.branchCreate().setName("develop").call();
                    git.checkout().setName("develop").setStartPoint("origin/develop").call();
                    // develop gets the same origin tracking as master before the second push runs.
                    config.setString("branch", "develop", "remote", "origin");
                    config.setString("branch", "develop", "merge", "refs/heads/develop");
                    config.save();
                    checkPushed(git.push().setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
                            .setProgressMonitor(new TextProgressMonitor()).call());
                    //添加分支保护
                    CliUtil.addGitBranch(name);
                } catch (Exception e) {
                    Console.error("添加Git仓库分支保护失败");
                    CliUtil.debug(e);
                }
            }
        } catch (CheckoutConflictException e) {
            Console.error("版本冲突，请用IDE工具拉取并解决冲突");
        } catch (Exception e) {
            Console.error("推送代码失败 !" + e.getMessage());
            CliUtil.debug(e);
            // config is non-null whenever isFirst is true, because isFirst is set only after
            // config is assigned and saved.
            if (isFirst) {
               config.setString("remote", "origin", "url", "");
               config.save();
            }
        }
    }

    /**
     * 远端拒绝更新(如远端领先或历史无关)时JGit不抛出异常，需逐个检查推送结果
     */
    private static void checkPushed(Iterable<PushResult> results) {
        // Only OK and UP_TO_DATE pass. The first other status on any ref throws an
        // IllegalStateException naming the remote ref and status, which doit's general catch
        // prints.
        for (PushResult result : results) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    throw new IllegalStateException(update.getRemoteName() + " " + update.getStatus());
                }
            }
        }
    }
}
