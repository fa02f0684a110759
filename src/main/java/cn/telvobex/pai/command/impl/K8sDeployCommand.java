/*
 * Serves as the parent "deploy" command and holds the deployment logic that its subcommands share.
 * On its own, doit only prints usage. Subclasses call commonWithHelpOption in their constructors
 * and pass a type code to execute. execute validates the name and module, confirms use of the
 * default branch, and checks Git credentials when a repository is given. It then settles the
 * restart flag and posts everything to /cli/k8s/deploy, printing the returned msg and annex.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

/**
 * 部署到K8s相关命令
 */
@Cmd(group = CommandGroup.KUBERNETS, name = "deploy", desc = "将工程部署到Kubernetes", parent = RootCommand.class, order = 4)
public class K8sDeployCommand extends BaseCommand {

    public K8sDeployCommand() {
        // Only the help option is registered here; subcommands add the shared deployment options
        // through commonWithHelpOption.
        withHelpOption();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        // The group command itself deploys nothing, so running it without a subcommand just prints
        // usage.
        usage();
    }

    /**
     * type is sent unchanged as the "type" form field; the subclasses pass "2", "4" and "5".
     */
    protected void execute(CommandLine commandLine, String type) {

        String name = commandLine.getOptionValue("name");
        String module = commandLine.getOptionValue("module");

        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }
        // A module must contain a slash, so "pai-demo/pai-demo-ui" passes while "pai-demo-ui" is
        // rejected; null or empty modules skip the check.
        if (CharSequenceUtil.isNotEmpty(module) && !module.contains("/")) {
            Console.error("仓库子模块格式错误（工程主目录/子目录)");
            return;
        }
        String repository = commandLine.getOptionValue("repository");
        String username = commandLine.getOptionValue("username");
        String password = commandLine.getOptionValue("password");
        String branch = commandLine.getOptionValue("branch");
        String namespace = commandLine.getOptionValue("namespace");
        String profile = commandLine.getOptionValue("profile");

        // Without a branch the user must answer Y or y to continue; any other answer, including an
        // empty one, aborts before any request.
        if (CharSequenceUtil.isEmpty(branch)) {
            String confirm = CliUtil.inputValue("当前未指定分支，将使用仓库默认分支，是否继续（Y/N）？");
            if (!"Y".equalsIgnoreCase(confirm)) {
                return;
            }
        }
        // As in the delete command, credentials are asked for and checked only when a repository
        // URL is present.
        if (CharSequenceUtil.isNotEmpty(repository) ) {
            if (CharSequenceUtil.isBlank(username)) {
                username = CliUtil.inputValue("请输入Git仓库账号：", false);
            }
            if (CharSequenceUtil.isBlank(password)) {
                password = CliUtil.inputValue("请输入Git仓库密码：", true);
            }
            if (!CliUtil.validAuthentication(repository, username, password)) {
                return;
            }
        }
        // restart starts as "y" only when the --restart flag is given.
        String restart = commandLine.hasOption("restart") ? "y" : "n";
        if ("y".equalsIgnoreCase(restart)) {
            // With a repository given, "y" is kept as is; without one, enableRestart checks remote
            // access to the project, and an "n" result aborts the whole deployment.
            if (CharSequenceUtil.isEmpty(repository)) {
                restart = enableRestart(name);
                if ("n".equalsIgnoreCase(restart)) {
                    return;
                }
            }
        }
        Console.log("小π 正在努力中，请耐心等待哦......");
        HttpRequest request = HttpHelper.post("/cli/k8s/deploy");
        Objects.requireNonNull(request).form("name", name);
        request.form("url", repository).form("username", username).form("password", password).form("subModule", module)
                .form("restart", restart).form("branch", branch).form("namespace", namespace).form("type", type)
                .form("profile", profile);
        // The message is passed to HttpHelper.execute with the request and tells the user to look
        // up the result with the pods command.
        String readTimedOutMes = CharSequenceUtil.format("服务器响应超时,请通过{} pods命令查询结果。", CliUtil.getPaiName());
        // A null result from getResponseData means nothing further is printed after the waiting
        // message.
        JSONObject json = HttpHelper.getResponseData(HttpHelper.execute(request, readTimedOutMes));
        if (json != null) {
            Console.log(json.getStr("msg"));
            CliUtil.printAnnex(json);
        }
    }

    /**
     * Shared by the subcommands' example methods, so name() yields each subcommand's own name in
     * the lines.
     */
    protected String commonExample() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo --restart", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -m pai-demo/pai-demo-ui", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -r Git仓库地址 -u Git仓库用户名 -b 分支", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -N 命名空间", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    /**
     * Returns "y" only when the name is non-empty and the remote clone info for it has a non-empty
     * url. Otherwise it returns "n", and the permission error is printed only when a name was
     * given.
     */
    private String enableRestart(String name) {
        if (CharSequenceUtil.isNotEmpty(name)) {
            // 验证是否存在此工程
            JSONObject json = CliUtil.getRemoteGitInfo(name, "clone");
            if (null != json && CharSequenceUtil.isNotEmpty(json.getStr("url"))) {
                return "y";
            } else {
                Console.error("抱歉~ 你似乎没有此工程的权限哟");
            }
        }
        return "n";
    }

    /**
     * Registers every option that execute reads except profile, which only the front subcommand
     * adds.
     */
    protected void commonWithHelpOption() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称")
                .addOption("m", "module", true, "仓库子模块（工程主目录/子目录）")
                .addOption("N", "namespace", true, "命名空间")
                .addOption("r", "repository", true, "Git仓库URL")
                .addOption("u", "username", true, "Git仓库账号")
                .addOption("p", "password", true, "Git仓库密码")
                .addOption("b", "branch", true, "仓库分支")
                .addOption(null, "restart", false, "重启工程（不下载代码）");
    }

}
