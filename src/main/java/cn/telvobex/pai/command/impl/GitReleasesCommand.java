/*
 * Creates a release of a project through the server's /cli/git/releases endpoint. Name and tag are
 * required and are prompted for until they are non-blank. Branch, title and content are sent as
 * given, which may be null. The JSON code in the response decides the outcome: 200 reports
 * success, 700 asks whether to overwrite the existing tag and resends the request with an override
 * flag, and any other code prints the server's msg. Connection failures get a dedicated message;
 * other exceptions print their message, and both go to CliUtil.debug.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.GIT, name = "releases", desc = "发布工程版本", parent = RootCommand.class, order = 7)
public class GitReleasesCommand extends BaseCommand {

    public GitReleasesCommand() {
        // Short option names are case-sensitive: -t is the tag and -T is the title.
        withHelpOption()
                .addOption("n", "name", true, "工程名")
                .addOption("t", "tag", true, "标签")
                .addOption("b", "branch", true, "目标分支(不填取默认分支)")
                .addOption("T", "title", true, "标题(不填取标签名)")
                .addOption("c", "content", true, "内容");
    }

    @Override
    public String example() {
        final String pai = CliUtil.getPaiName();
        final String name = name();
        final StringBuilder result = new StringBuilder();
        result.append(CharSequenceUtil.format(" {} {} -n {} -t {}", pai, name, "pai-demo", "v1.0.0"));
        // Second example line, placed after LINE_SEPARATOR, showing every option.
        result.append(CharSequenceUtil.format("{} {} {} -n {} -t {} -b {} -T {} -c {}", LINE_SEPARATOR,
                pai, name, "pai-demo", "v1.0.0", "develop", "发行说明标题", "当前版本发行说明内容"));
        return result.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        String tagName = commandLine.getOptionValue("tag");
        String branch = commandLine.getOptionValue("branch");
        String title = commandLine.getOptionValue("title");
        String content = commandLine.getOptionValue("content");
        // Only name and tag loop until non-blank; the other fields may stay null.
        while (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入工程名:");
        }
        while (CharSequenceUtil.isBlank(tagName)) {
            tagName = CliUtil.inputValue("请输入标签:");
        }

        try {
            // requireNonNull turns a null request from HttpHelper.post into a
            // NullPointerException, which the general catch reports.
            final HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/git/releases")).form("name", name)
                    .form("tagName", tagName)
                    .form("targetBranch", branch)
                    .form("title", title)
                    .form("body", content);
            HttpResponse response = HttpHelper.execute(request);
            // When execute returns null, neither branch matches and nothing is printed here.
            if (Objects.nonNull(response) && response.isOk()) {
                JSONObject json = JSONUtil.parseObj(response.body());
                if (json.getInt("code") == 200) {
                    Console.log();
                    Console.log(CharSequenceUtil.format("版本{}发布成功", tagName));
                } else if (json.getInt("code") == 700) {
                    String input = CliUtil.inputValue("标签已存在是否覆盖:(Y/N)");
                    // Only y or yes, ignoring case, trigger the overwrite; any other answer ends
                    // the command without output.
                    if("y".equalsIgnoreCase(input) || "yes".equalsIgnoreCase(input)) {
                        // The same request object is reused, so the resend carries all earlier
                        // form fields plus override=true.
                        request.form("override", true);
                        response = HttpHelper.execute(request);
                        if (Objects.nonNull(response) && response.isOk()) {
                            json = JSONUtil.parseObj(response.body());
                            if (json.getInt("code") == 200) {
                                Console.log();
                                Console.log(CharSequenceUtil.format("版本{}发布成功", tagName));
                            } else {
                                Console.error(json.getStr("msg"));
                            }
                        } else if (Objects.nonNull(response)) {

                            // A non-OK HTTP status on the resend goes to CliUtil.error with the
                            // failure text.
                            CliUtil.error(response, CharSequenceUtil.format("{}版本发布失败", tagName));
                        }
                    }
                } else {
                    Console.error(json.getStr("msg"));
                }
            } else if (Objects.nonNull(response)) {
                CliUtil.error(response, CharSequenceUtil.format("{}版本发布失败", tagName));
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。");
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("工程发布失败，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }
}
