/*
 * Creates an IoT protocol project from a protocol ID. doit gets the ID from the option or a prompt
 * and queries /cli/protocol with it. It reads the skeleton and project name from the response data
 * and posts them as a type-"6" form. Any exception during the request and post is reported with
 * its message and passed to CliUtil.debug instead of propagating.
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
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "protocol", desc = "创建物联协议工程", parent = CreateCommand.class, order = 6)
public class CreateProtocolCommand extends CreateCommand {

    private static final String PREFIX = "prot-";

    public CreateProtocolCommand() {
        withHelpOption()
                .addOption("i", "id", true, "协议ID")
                .addOption("o", "output", true, "文件保存位置")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）");
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String id = commandLine.getOptionValue("id");

        if (CharSequenceUtil.isBlank(id)) {
            id = CliUtil.inputValue("请输入协议ID:");
        }

        // This second check covers a blank prompt reply, which ends the command with a hint about
        // -i or --id.
        if (CharSequenceUtil.isBlank(id)) {
            Console.error("缺少参数： -i 协议ID  或 --id 协议ID");
            return;
        }

        try {
            // A null request makes requireNonNull throw, and the catch below turns that into an
            // error message.
            HttpRequest request = Objects.requireNonNull(HttpHelper.get("/cli/protocol"));

            request.form("id", id);

            HttpResponse response = HttpHelper.execute(request);
            if (Objects.nonNull(response) && response.isOk()) {
                JSONObject json = JSONUtil.parseObj(response.body());
                // A body without a code field defaults to 500, so it is treated as a failure and
                // its msg is printed.
                if (json.getInt("code", 500) != 200) {
                    Console.error(json.getStr("msg"));
                    return;
                }

                JSONObject data = json.getJSONObject("data");
                String skeleton = data.getStr("skeleton");
                String projectName = data.getStr("projectName");

                // The prefix is added at most once: "gateway" becomes "prot-gateway", while
                // "prot-gateway" stays unchanged.
                if (!projectName.startsWith(PREFIX)) {
                    projectName = PREFIX + projectName;
                }

                Map<String, Object> formMap = new HashMap<>();
                formMap.put("name", projectName);
                formMap.put("skeleton", skeleton);
                formMap.put("type", "6");

                // 提交表单
                post(commandLine, formMap);
            } else if (Objects.nonNull(response)) {
                // Runs for a non-OK HTTP status; a null response skips both branches and prints
                // nothing.
                CliUtil.error(response, "物联协议工程创建失败");
            }
        } catch (Exception e) {
            Console.error("无法创建工程，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }
}
