/*
 * Defines the CLI command that asks the server to remove a named project from Kubernetes. The
 * constructor registers the options, and doit reads them and requires a name. It asks for and
 * checks Git credentials only when a repository URL is given. It then posts every value as a form
 * field to /cli/k8s/delete and prints either the msg field of the JSON reply or the failed
 * response. The example method builds the usage lines shown in help.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

/**
 * 删除Kubernetes资源
 */
@Cmd(group = CommandGroup.KUBERNETS, name = "delete", desc = "将工程从Kubernetes删除"
        , parent = RootCommand.class, order = 5)
public class K8sDeleteCommand extends BaseCommand {

    /**
     * The clean option takes no value, so only its presence matters; the other options each take
     * one argument.
     */
    public K8sDeleteCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称")
                .addOption("r", "repository", true, "Git仓库URL")
                .addOption("u", "username", true, "Git仓库账号")
                .addOption("p", "password", true, "Git仓库密码")
                .addOption("m", "module", true, "Git仓库子模块（用于前后端在同一个工程中指定实际子目录）")
                .addOption("N", "namespace", true, "命名空间")
                .addOption(null, "clean", false, "清除历史代码");
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuilder sb = new StringBuilder();
        // Each line after the first starts with LINE_SEPARATOR, so the result has no trailing
        // newline.
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -m pai-demo/demo-web", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -r Git仓库地址 -u Git仓库用户名", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -N 命名空间", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        String repository = commandLine.getOptionValue("repository");
        String username = commandLine.getOptionValue("username");
        String password = commandLine.getOptionValue("password");
        String module = commandLine.getOptionValue("module");
        String namespace = commandLine.getOptionValue("namespace");
        // clean is true only when --clean appears on the command line.
        boolean clean =commandLine.hasOption("clean");

        // isBlank rejects null, empty and whitespace-only names, and the command returns before
        // any request is built.
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }
        // Credentials are prompted for and validated only when a repository URL is given;
        // otherwise username and password stay as passed, possibly null.
        if (StrUtil.isNotEmpty(repository)) {

            if (CharSequenceUtil.isBlank(username)) {
                username = CliUtil.inputValue("请输入Git仓库账号：", false);
            }
            if (CharSequenceUtil.isBlank(password)) {
                password = CliUtil.inputValue("请输入Git仓库密码：", true);
            }
            // On failed validation the command stops here without printing anything itself.
            if (!CliUtil.validAuthentication(repository, username, password)) {
                return;
            }
        }
        HttpRequest request = HttpHelper.post("/cli/k8s/delete");
        // requireNonNull turns a null request from HttpHelper.post into a NullPointerException
        // instead of a later failure.
        Objects.requireNonNull(request).form("name", name);
        request.form("url", repository).form("username", username).form("password", password).form("subModule", module)
                .form("clean",clean).form("namespace", namespace);
        HttpResponse response = HttpHelper.execute(request);
        // The body is read before the status check so the raw reply is passed to the debug output
        // in both the success and the error case.
        String result = Objects.requireNonNull(response).body();
        CliUtil.debug(result);
        // Only a successful status leads to JSON parsing of the body; any other status is handed
        // to CliUtil.error with the whole response.
        if (response.isOk()) {
            JSONObject json = JSONUtil.parseObj(result);
            Console.log(json.getStr("msg"));
        } else {
            CliUtil.error(response);
        }
    }
}
