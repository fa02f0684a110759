/*
 * Generates a chart widget's Vue source by posting its name and a web data chart code to the PAI
 * server, then unpacking the zip it returns. The constructor registers the name, chart and
 * directory options. doit asks for any missing values, validates the name, picks the target path
 * and refuses to overwrite an existing index.vue. It then downloads the archive, extracts it and
 * deletes it.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.File;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

/**
 * 创建图表小组件
 */
@Cmd(name = "chart", desc = "创建图表小组件", parent = WidgetCreateCommand.class, order = 2)
public class WidgetCreateChartCommand extends WidgetCreateCommand {

    /**
     * The short options n, c and D are read in doit by their long names: name, chart and
     * directory.
     */
    public WidgetCreateChartCommand() {
        withHelpOption()
                .addOption("n", "name", true, "小组件名称（由小写英文字母及下划线组成，以字符开头）")
                .addOption("c", "chart", true, "WEB数据图表编码")
                .addOption("D", "directory", true, "小组件存放目录");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -n pai_demo -c 1342586079", pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // Generation goes ahead only when isProjectRoot returns true; otherwise doit returns with
        // no message of its own.
        if (!isProjectRoot()) {
            return;
        }
        String directory = commandLine.getOptionValue("directory");
        String name = commandLine.getOptionValue("name");
        if (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入小组件名称（由小写英文字母及下划线组成，以字符开头）：");
            if (CharSequenceUtil.isBlank(name)) {
                Console.error("缺少参数[小组件名称], 更多信息请输入 -h 查看帮助");
                return;
            }
        }
        // A name that fails checkName gets one re-prompt; a second failure ends the command with
        // no further message here.
        if (!checkName(name)) {
            name = CliUtil.inputValue("请重新输入小组件名称：");
            if (!checkName(name)) {
                return;
            }
        }
        String chart = commandLine.getOptionValue("chart");
        if (CharSequenceUtil.isBlank(chart)) {
            chart = CliUtil.inputValue("请输入WEB数据图表编码：");
            if (CharSequenceUtil.isBlank(chart)) {
                Console.error("缺少参数[WEB数据图表编码], 更多信息请输入 -h 查看帮助");
                return;
            }
        }
        // The default target is <work dir>/static/widget/web/<name>/index.vue, so name pai_demo
        // gives static/widget/web/pai_demo/index.vue. A non-blank -D replaces that whole prefix
        // with <directory>/<name>/index.vue.
        String output = CliUtil.getWorkDirPath();
        File target = FileUtil.file(output, "static", "widget", "web", name, "index.vue");
        if (CharSequenceUtil.isNotBlank(directory)) {
            target = FileUtil.file(directory, name, "index.vue");
        }
        // Only index.vue is tested, so a widget folder that lacks that file is generated into.
        if (target.exists()) {
            Console.error("{} 小组件已存在，如需重建请手动删除", name);
            return;
        }
        try {
            // The server receives the widget name as form field name and the chart code as form
            // field id.
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/gen/chart"))
                    .form("name", name)
                    .form("id", chart);
            HttpResponse response = HttpHelper.execute(request);
            // A null response ends the command with no output from this method.
            if (response == null) {
                return;
            }
            // Only an octet-stream body is treated as the generated archive; any other response
            // goes to CliUtil.error as a failure.
            if (CliUtil.isOctetStream(response)) {
                // The archive is written to the work dir, not the -D directory, under a random
                // six-character name such as ab12cd.zip. It is then extracted into the folder that
                // will hold index.vue and deleted; mkdirs runs first so unzip has an existing
                // destination.
                File zip = FileUtil.file(output, RandomUtil.randomString(6) + ".zip");
                response.writeBody(zip);
                target.getParentFile().mkdirs();
                ZipUtil.unzip(zip, target.getParentFile(), CharsetUtil.CHARSET_UTF_8);
                FileUtil.del(zip);
                Console.log(CharSequenceUtil.format("{} 小组件代码已生成到 {}", name, target.getParentFile().getAbsolutePath()));
            } else {
                CliUtil.error(response, CharSequenceUtil.format("{}小组件代码生成失败", name));
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。");
            CliUtil.debug(e);
        } catch (Exception e){
            Console.error("无法生成代码，错误描述：{}", e.getMessage());
            CliUtil.debug(e);
        }
    }

}
