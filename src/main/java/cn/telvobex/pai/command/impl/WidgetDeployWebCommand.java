/*
 * Publishes a web widget. After finding the widget folder and validating meta.json with the
 * inherited checkMetaData, it writes a pai object holding the widget and project codes into
 * meta.json on disk. It then uploads meta.json, the required <name>.js and an optional icon
 * through the inherited post. Unlike the app variant it does not use checkFile; its file checks
 * are written inline.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.MultiFileResource;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

/**
 * 发布WEB小组件
 *
 */
@Cmd(name = "web", desc = "发布WEB小组件", parent = WidgetDeployCommand.class, order = 2, mode = Mode.NONE)
public class WidgetDeployWebCommand extends WidgetDeployCommand {

    public WidgetDeployWebCommand() {
        withHelpOption()
                .addOption("n", "name", true, "小组件名称")
                .addOption("p", "projCode", true, "工程名称")
                .addOption("D", "directory", true, "小组件存放目录");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -n app_test_a -p pai-demo-ui -d directory", pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String workPath = CliUtil.getWorkDirPath();
        String name = commandLine.getOptionValue("name");
        String projCode = commandLine.getOptionValue("projCode");
        String directory = commandLine.getOptionValue("directory");
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 小组件名");
            return;
        }
        // The terminal value selects the default folder static/widget/web/<name> and is also sent
        // as the terminal form field.
        String terminal = "web";
        File widgetPath = FileUtil.file(workPath, CharSequenceUtil.format("static/widget/{}/{}", terminal, name));
        if (CharSequenceUtil.isNotBlank(directory)) {
            widgetPath = FileUtil.file(directory,  name);
        }
        // A missing folder prints two lines: a hint to switch to the project root, then the path
        // that was searched.
        if (!(widgetPath.exists() && widgetPath.isDirectory())) {
            Console.error("未找到该小组件，请确认是否已切换至工程根目录");
            Console.error("小组件目录：".concat(widgetPath.getAbsolutePath()));
            return;
        }
        File metaJsonFile = FileUtil.file(widgetPath, "meta.json");
        if (!(metaJsonFile.exists() && metaJsonFile.isFile())) {
            Console.error("meta.json不存在");
            return;
        }
        // Read and parse errors are swallowed, leaving metaJson null so that checkMetaData reports
        // a malformed meta.json.
        JSONObject metaJson = null;
        try {
            metaJson = JSONUtil.parseObj(FileUtil.readUtf8String(metaJsonFile));
        } catch (Exception ignored) {
        }
        JSONObject info = checkMetaData(metaJson);
        if (info == null) {
            return;
        }
        // Falls back to the work dir's last path segment when -p is null or empty; for example,
        // /home/u/pai-demo-ui gives pai-demo-ui.
        projCode = CharSequenceUtil.emptyToDefault(projCode, FileUtil.getName(workPath));
        // meta.json is rewritten before the source file check below, so a run that then stops for
        // a missing <name>.js still leaves the pai entry saved. For name app_test_a and project
        // pai-demo-ui the entry is {widCode: app_test_a, projCode: pai-demo-ui}; any earlier pai
        // entry is replaced and the file is pretty-printed.
        JSONObject pai = new JSONObject();
        pai.set("widCode", name);
        pai.set("projCode", projCode);
        metaJson.set("pai", pai);
        FileUtil.writeUtf8String(metaJson.toStringPretty(), metaJsonFile);
        List<File> uploadFiles = new ArrayList<>();
        uploadFiles.add(metaJsonFile);
        // The source file is always <name>.js, whatever meta.json says.
        File sourceFile = FileUtil.file(widgetPath, name.concat(".js"));
        if (!(sourceFile.exists() && sourceFile.isFile())) {
            Console.error(CharSequenceUtil.format("{}不存在", sourceFile.getName()));
            return;
        }
        uploadFiles.add(sourceFile);
        // The icon comes from info.icon and defaults to icon.png; if that file is absent it is
        // left out of the upload rather than failing the run.
        String icon = info.getStr("icon", "icon.png");
        File iconFile = FileUtil.file(widgetPath, icon);
        if (iconFile.exists() && iconFile.isFile()) {
            uploadFiles.add(iconFile);
        }
        // The form carries the same fields as the app command: code, projCode, terminal and the
        // files under file.
        Map<String, Object> formMap = new HashMap<>(4);
        formMap.put("code", name);
        formMap.put("projCode", projCode);
        formMap.put("terminal", terminal);
        formMap.put("file", new MultiFileResource(uploadFiles));
        post(formMap, name);
    }

}
