/*
 * Asks the server to build a project image and publish it, through a POST to /cli/image/publish.
 * Before sending, it validates the name and module format and asks for confirmation when no branch
 * is given. For an external repository it collects missing credentials and checks them with
 * CliUtil.validAuthentication. Every option is forwarded as a form field, so unset ones go as
 * null. A custom read-timeout message points the user to the image list command to check the
 * result later.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "publish", desc = "将工程打包成镜像并发布到harbor", parent = ImageCommand.class, order = 1)
public class ImagePublishCommand extends ImageCommand {

    public ImagePublishCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称")
                .addOption("m", "module", true, "仓库子模块（工程主目录/子目录）")
                .addOption("r", "repository", true, "Git仓库URL")
                .addOption("u", "username", true, "Git仓库账号")
                .addOption("p", "password", true, "Git仓库密码")
                .addOption("b", "branch", true, "仓库分支")
                .addOption("t", "tag", true, "镜像标签")
                .addOption("P", "profile", true, "Profile")
                .addOption(null, "file", true, "Dockerfile文件名(默认: Dockerfile)")
                .addOption(null, "platform", true, "系统架构（linux/arm64,linux/amd64 ...）")
                .addOption(null, "base", true, "实现动态替换基础镜像，如：ARG BASE=xxx, FROM ${BASE}");
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        String module = commandLine.getOptionValue("module");
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }
        // An empty module skips the check; otherwise it must contain a slash, e.g.
        // "pai-demo/pai-demo-ui" passes and "pai-demo-ui" is rejected.
        if (CharSequenceUtil.isNotEmpty(module) && !module.contains("/")){
            Console.error("仓库子模块格式错误（工程主目录/子目录)");
            return;
        }
        final String repository = commandLine.getOptionValue("repository");
        String username = commandLine.getOptionValue("username");
        String password = commandLine.getOptionValue("password");
        final String branch = commandLine.getOptionValue("branch");
        final String tag = commandLine.getOptionValue("tag");
        final String profile = commandLine.getOptionValue("profile");
        final String platform = commandLine.getOptionValue("platform");
        final String file = commandLine.getOptionValue("file");
        final String base = commandLine.getOptionValue("base");
        //未指定分支
        if (CharSequenceUtil.isEmpty(branch)) {
            final String confirm = CliUtil.inputValue("当前未指定分支，将使用仓库默认分支，是否继续（Y/N）？");
            // Only Y or y continues; unlike the releases command, "yes" cancels here.
            if(!"Y".equalsIgnoreCase(confirm)){
                return;
            }
        }
        //外部仓库，验证仓库授权
        if(CharSequenceUtil.isNotEmpty(repository)) {
            if (CharSequenceUtil.isBlank(username)) {
                username = CliUtil.inputValue("请输入Git仓库账号：", false);
            }
            // The password prompt passes true, where the account prompt passes false.
            if (CharSequenceUtil.isBlank(password)) {
                password = CliUtil.inputValue("请输入Git仓库密码：", true);
            }
            //验证git授权
            if(!CliUtil.validAuthentication(repository, username, password)){
                return;
            }
        }
        Console.log("小π 正在努力中，请耐心等待哦......");
        HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/image/publish"))
                .form("name", name)
                .form("url", repository)
                .form("username", username)
                .form("password", password)
                .form("subModule", module)
                .form("tag", tag)
                .form("branch", branch)
                .form("profile", profile)
                .form("platform", platform)
                .form("file", file)
                .form("base", base);
        final String readTimedOutMes = CharSequenceUtil.format("服务器响应超时,请通过{} image list命令查询结果。", CliUtil.getPaiName());
        // The extra argument is the message execute uses when the server does not answer in time.
        HttpResponse response = HttpHelper.execute(request, readTimedOutMes);
        JSONObject json = HttpHelper.getResponseData(response);
        if (json != null) {
            if (json.getInt("code") == 200) {
                // data is appended after the label as the published image.
                Console.log("已打包成镜像:".concat(json.getStr("data")));
            } else {
                Console.error(json.getStr("msg"));
            }
        }
    }

    @Override
    protected String example() {
        final String pai = CliUtil.getPaiName();
        final String name = name();
        // Builds four example lines joined by LINE_SEPARATOR: minimal, with tag and branch, with a
        // module, and with an external repository.
        String result = CharSequenceUtil.format(" {} {} -n {}", pai, name, "pai-demo");
        result += CharSequenceUtil.format("{} {} {} -n {} -t {} -b {}", LINE_SEPARATOR, pai, name, "pai-demo", "镜像标签", "工程分支");
        result += CharSequenceUtil.format("{} {} {} -n {} -m {}", LINE_SEPARATOR, pai, name, "pai-demo", "pai-demo/pai-demo-ui");
        result += CharSequenceUtil.format("{} {} {} -n {} -r {} -u {}", LINE_SEPARATOR, pai, name, "pai-demo", "Git仓库地址", "Git仓库用户名");
        return result;
    }

}
