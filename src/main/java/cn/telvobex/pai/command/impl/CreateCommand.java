/*
 * Base for the project-creation subcommands; run alone, it only prints usage. Subclasses read
 * their own options, optionally ask for a suite code through getSuiteCode, build a form map, and
 * pass it to post. post adds the dev flag and sends the map to /cli/gen/project. It then writes
 * the returned zip into the output directory, unpacks it into a folder named after the project,
 * and deletes the zip.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.CODE, name = "create", desc = "创建工程骨架", parent = RootCommand.class, order = 1, mode = Mode.NONE)
public class CreateCommand extends BaseCommand {

    public CreateCommand() {
        super();
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // Run without a subcommand, "create" prints usage and sends no request.
        usage();
    }

    /**
     * 获取套件标识
     * 当输入为空则给出提示
     *
     * @param commandLine 输入
     * @return 套件标识
     */
    protected String getSuiteCode(CommandLine commandLine) {
        // The "suite" option is registered by subclasses. When it is missing, a hint is printed
        // and the prompt's answer is returned, even if blank.
        String suitCode = commandLine.getOptionValue("suite");
        if (CharSequenceUtil.isBlank(suitCode)) {
            Console.log();
            Console.log("输入的套件标识将用于识别并自动把当前工程添加到套件的关联列表，可从开发中心套件中复制，如：cn.telvobex.oauth");
            Console.log("如果暂时无法获取可以直接回车保持为空，稍后再从开发中心套件详情中手动添加关联");
            suitCode = CliUtil.inputValue("请输入套件标识(选填): ", false);
        }
        return suitCode;
    }

    /**
     * POST创建工程请求
     *
     * @param commandLine 输入
     * @param formMap     请求数据
     */
    protected void post(CommandLine commandLine, Map<String, Object> formMap) {
        String output = commandLine.getOptionValue("output");
        if (CharSequenceUtil.isBlank(output)) {
            output = CliUtil.getWorkDirPath();
        }

        // The dev flag is sent as "y" only when present; otherwise the map gets no "dev" key at
        // all.
        if (commandLine.hasOption("dev")) {
            formMap.put("dev", "y");
        }

        // Callers must store "name" as a String, since the value is cast directly.
        String name = (String) formMap.get("name");
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数，更多信息请输入 -h 查看帮助");
            return;
        }

        try {
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/gen/project"));
            request.form(formMap);
            HttpResponse response = HttpHelper.execute(request);
            if (Objects.nonNull(response) && response.isOk() && CliUtil.isOctetStream(response)) {
                // The server may rename the project through this header. The new name is taken
                // only if isPlainName accepts it, so it cannot point outside the output directory.
                // For example, "pai-demo" is taken, while "../x" keeps the local name.
                String projectName = response.header("project-name");
                if (isPlainName(projectName)) {
                    name = projectName;
                }
                File target = FileUtil.file(output, name + ".zip");
                response.writeBody(target);
                // The archive is unpacked into output/name, next to the zip.
                File project = FileUtil.file(target.getParentFile(), name);
                ZipUtil.unzip(target, project, CharsetUtil.CHARSET_UTF_8);
                FileUtil.del(target);
                Console.log(CharSequenceUtil.format("已创建工程{} , 所在位置：{}", name, project.getAbsolutePath()));
            } else if (Objects.nonNull(response)) {
                CliUtil.error(response, CharSequenceUtil.format("{}工程创建失败", name));
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。", e);
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("无法创建工程，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }

    /**
     * Accepts a non-empty name that is neither "." nor ".." and contains no forward slash,
     * backslash or colon.
     */
    private static boolean isPlainName(String value) {
        return CharSequenceUtil.isNotEmpty(value)
                && !".".equals(value) && !"..".equals(value)
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf(':') < 0;
    }
}
