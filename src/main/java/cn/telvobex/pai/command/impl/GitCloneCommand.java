/*
 * Clones a named project from a remote Git server into <output>/<name>, with output defaulting to
 * the work directory. doit stops if that folder already has a .git, then gets the URL, credentials
 * and user identity from CliUtil.getRemoteGitInfo and hands them to cloneRepository.
 * cloneRepository asks existingRemoteBranch whether develop exists remotely, clones with that
 * result as the branch, and then writes user.name and user.email into the new repository's config.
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
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

@Cmd(group = CommandGroup.GIT, name = "clone", desc = "从Git仓库克隆工程代码到本地",
        parent = RootCommand.class, order = 4)
public class GitCloneCommand extends BaseCommand {

    public GitCloneCommand() {
        withHelpOption()
                .addOption("n", "name", true, "下载工程名称")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)");
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String output = commandLine.getOptionValue("output");
        String name = commandLine.getOptionValue("name");

        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }

        if (CharSequenceUtil.isBlank(output)) {
            // 设置输出目录
            output = CliUtil.getWorkDirPath();
        }

        // Resolving name under output gives the target folder, e.g. -o /work -n pai-demo clones
        // into /work/pai-demo.
        output = FileUtil.file(output, name).getAbsolutePath();
        File gitFolder = FileUtil.file(output, ".git");
        // Only an existing .git stops the clone; a target folder holding other files passes this
        // check.
        if (gitFolder.exists()) {
            Console.error("Git工程已存在");
            return;
        }

        // A null result ends the command without cloning.
        JSONObject json = CliUtil.getRemoteGitInfo(name, this.name());

        if (json != null) {
            String username = json.getStr("username");
            String password = json.getStr("password");
            String url = json.getStr("url");
            // The committer name joins two fields, e.g. loginName u01 and name Dev give "u01 -
            // Dev".
            String realName = json.getStr("loginName") + " - " + json.getStr("name");
            String email = json.getStr("email");

            this.cloneRepository(url, output, username, password, realName, email);
        }
    }

    /**
     * Errors from the ls-remote lookup, the clone or the config save are printed and passed to
     * CliUtil.debug, not thrown; the Git handle is closed in finally once clone has returned one.
     */
    private void cloneRepository(String url, String output, String username, String password, String realName, String email) {

        Git git = null;
        try {
            Console.log("开始下载......");

            UsernamePasswordCredentialsProvider provider = new UsernamePasswordCredentialsProvider(username, password);

            CloneCommand clone = Git.cloneRepository()
                    .setCredentialsProvider(provider)
                    .setURI(url)
                    .setDirectory(new File(output))
                    .setBranch(this.existingRemoteBranch(url, provider, "develop"))
                    .setProgressMonitor(new TextProgressMonitor());

            git = clone.call();

            // Identity goes into the cloned repository's own config, so it applies only to commits
            // made in this repository.
            StoredConfig config = git.getRepository().getConfig();

            config.setString("user", null, "name", realName);
            config.setString("user", null, "email", email);

            config.save();

            Console.log("下载代码成功 -> " + git.getRepository().getDirectory());

        } catch (Exception e) {
            Console.error("下载代码失败 -> " + e.getMessage());
            CliUtil.debug(e);
        } finally {
            if (git != null) {
                git.close();
            }
        }

    }


    /**
     * Returns the branch name if the remote has the head refs/heads/<branch>, otherwise null, so
     * "develop-x" does not count as "develop". Lookup errors are printed and give null instead of
     * aborting the clone.
     */
    private String existingRemoteBranch(String url, CredentialsProvider provider, String branch) {

        try {

            Collection<Ref> refList = null;

            // With a provider the listing authenticates, without one it is anonymous;
            // cloneRepository always passes a newly built provider.
            if (provider != null) {
                refList = Git.lsRemoteRepository().setRemote(url).setCredentialsProvider(provider).call();
            } else {
                refList = Git.lsRemoteRepository().setRemote(url).call();
            }

            if (refList != null) {
                String refName;
                for (Ref ref : refList) {
                    refName = ref.getName();
                    // R_HEADS is "refs/heads/", so only refs/heads/develop matches for develop; a
                    // tag such as refs/tags/develop is skipped too.
                    if (refName.equals(Constants.R_HEADS + branch)) {
                        return branch;
                    }
                }
            }
        } catch (Exception e) {
            Console.error("检查远端仓库分支 -> " + e.getMessage());
        }
        return null;
    }
}
