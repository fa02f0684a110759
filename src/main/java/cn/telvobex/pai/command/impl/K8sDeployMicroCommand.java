/*
 * Uploads a mini-program version for a named project. It extends the deploy command but registers
 * its own options and does not use the shared execute flow. doit validates the name and optional
 * version, then sends an attach request with override set to false. A reply code of 601 leads to a
 * confirmation prompt and a second request with override set to true.
 */
package cn.telvobex.pai.command.impl;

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
 * 部署小程序相关命令
 */
@Cmd(name = "micro", desc = "上传APP小程序", parent = K8sDeployCommand.class, order = 3)
public class K8sDeployMicroCommand extends K8sDeployCommand {

    /**
     * H5 is both the flag name and the type value sent to the server; without the flag, type is
     * null.
     */
    private static final String H5 = "h5";

    public K8sDeployMicroCommand() {
        // These options replace the shared deploy set; here -p means project, not password, and
        // there is no repository option.
        withHelpOption()
                .addOption("n", "name", true, "工程名称 ")
                .addOption("N", "namespace", true, "命名空间")
                .addOption("b", "branch", true, "仓库分支")
                .addOption(null, "h5", false, "H5工程 ")
                .addOption("v", "version", true, "小程序版本号 0.0.1 ~ 999.999.999")
                .addOption("p", "project", true, "项目名");
    }

    @Override
    protected String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuffer sb = new StringBuffer();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo --h5 -命名空间 ", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        String namespace = commandLine.getOptionValue("namespace");
        String version = commandLine.getOptionValue("version");
        String branch = commandLine.getOptionValue("branch");
        String project = commandLine.getOptionValue("project");

        String type = commandLine.hasOption(H5) ? H5 : null;
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }
        // The version is checked only when given; a blank version is sent as is.
        if (CharSequenceUtil.isNotBlank(version)) {
            if (!CliUtil.validVersion(version)) {
                return;
            }
        }
        Console.log("小π 正在努力中，请耐心等待哦......");
        // The first attempt always sends override=false so an existing version is never replaced
        // without a prompt.
        JSONObject saveJson = saveMicroVersion(name, type, version, namespace, false, branch, project);
        if (null != saveJson) {
            int code = saveJson.getInt("code");
            // 200 means published and prints the data field, 601 means the version already exists,
            // and any other code prints the server's msg.
            switch (code) {
                case 200:
                    //上传成功
                    Console.log(CharSequenceUtil.format("小程序 {} 已发布", saveJson.getStr("data", "")));
                    break;
                case 601:
                    // The boolean result of saveOverride is ignored here because it prints its own
                    // outcome.
                    saveOverride(name, type, version, namespace, branch, project);
                    break;
                default:
                    //上传失败
                    Console.error(CharSequenceUtil.format("小程序发布失败，错误描述：{}", saveJson.getStr("msg")));
            }
        }
    }

    /**
     * Posts the values as multipart form fields to /cli/applet/attach and returns the parsed
     * response data, which doit and saveOverride treat as possibly null.
     */
    private JSONObject saveMicroVersion(String name, String type, String version, String namespace, boolean isOverride, String branch, String project) {
        HttpRequest request = HttpHelper.post("/cli/applet/attach");
        Objects.requireNonNull(request)
                .contentType("multipart/form-data")
                .form("name", name)
                .form("type", type)
                .form("version", version)
                .form("override", isOverride)
                .form("namespace", namespace)
                .form("branch", branch)
                .form("project", project);
        return HttpHelper.getResponseData(HttpHelper.execute(request));
    }

    /**
     * Returns true when the version was overwritten or the user declined. It returns false when
     * the second reply is null or reports failure.
     */
    private boolean saveOverride(String name, String type, String version, String namespace, String branch, String project) {
        // Only Y or y confirms; any other answer counts as declining.
        String confirm = CliUtil.inputValue(CharSequenceUtil.format("版本{}已存在，是否确认覆盖(Y/N)？", version), false);
        if ("Y".equalsIgnoreCase(confirm)) {
            JSONObject result = saveMicroVersion(name, type, version, namespace, true, branch, project);
            if (null != result) {
                // Only an explicit false counts as failure, so a reply without a success field is
                // reported as overwritten.
                if (!Boolean.FALSE.equals(result.getBool("success"))) {
                    Console.log(CharSequenceUtil.format("目标版本 {} 已被覆盖", version));
                    return true;
                } else {
                    Console.error(CharSequenceUtil.format("覆盖 {} 版本上传失败，错误描述：{}", version, result.getStr("msg")));
                }
            } else {
                Console.log(CharSequenceUtil.format("覆盖 {} 版本不成功哟， 返回数据解析不了呢", version));
            }
        } else {
            Console.log(CharSequenceUtil.format("对嘛~ 果断选择了放弃覆盖 {} 版本，确实要考虑清楚", version));
            return true;
        }
        return false;
    }
}
