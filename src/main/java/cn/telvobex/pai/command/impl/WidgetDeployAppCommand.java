/*
 * Publishes an app widget. It finds the widget folder, validates meta.json through the inherited
 * checkMetaData, and collects meta.json plus the files named by info.type, info.icon and
 * info.thumb via checkFile. It then adds the <type>.json data file and hands a multipart form to
 * the inherited post. Each failed check prints one error and returns before anything is uploaded.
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
 * 发布APP小组件
 */
@Cmd(name = "app", desc = "发布APP小组件", parent = WidgetDeployCommand.class, order = 1, mode = Mode.NONE)
public class WidgetDeployAppCommand extends WidgetDeployCommand {

    public WidgetDeployAppCommand() {
        withHelpOption()
                .addOption("n", "name", true, "小组件名")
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
        // The terminal value selects the default folder static/widget/app/<name> and is also sent
        // as the terminal form field.
        String terminal = "app";
        File widgetPath = FileUtil.file(workPath, CharSequenceUtil.format("static/widget/{}/{}", terminal, name));
        if (CharSequenceUtil.isNotBlank(directory)) {
            // A non-blank -D replaces the whole default path, so the folder becomes
            // <directory>/<name>.
            widgetPath = FileUtil.file(directory,  name);
        }
        if (!(widgetPath.exists() && widgetPath.isDirectory())) {
            Console.error("未找到该小组件，查找小组件目录：".concat(widgetPath.getAbsolutePath()));
            return;
        }
        File metaJsonFile = FileUtil.file(widgetPath, "meta.json");
        if (!(metaJsonFile.exists() && metaJsonFile.isFile())) {
            Console.error("meta.json不存在");
            return;
        }
        // Read and parse errors are swallowed, leaving metaJson null, which checkMetaData then
        // reports as a malformed meta.json.
        JSONObject metaJson = null;
        try {
            metaJson = JSONUtil.parseObj(FileUtil.readUtf8String(metaJsonFile));
        } catch (Exception ignored) {
        }
        JSONObject info = checkMetaData(metaJson);
        if (info == null) {
            return;
        }
        // emptyToDefault falls back only when -p is null or empty; with work dir
        // /home/u/pai-demo-ui the project code becomes pai-demo-ui.
        projCode = CharSequenceUtil.emptyToDefault(projCode, FileUtil.getName(workPath));
        List<File> uploadFiles = new ArrayList<>();
        uploadFiles.add(metaJsonFile);
        // checkFields turns type into <type>.out and uses icon and thumb as file names. With type
        // bar, icon i.png and thumb t.png it adds bar.out, i.png and t.png after meta.json; it
        // fails if any value is blank or its file is missing.
        String[] checkFields = {"type", "icon", "thumb"};
        if(!checkFile(widgetPath, uploadFiles, name, checkFields, info)){
            return;
        }
        // checkFile only passes when info.type is non-blank, so this concat has a value. For
        // example, type bar requires bar.json.
        String dataJson = info.getStr("type").concat(".json");

        File dataJsonFile = FileUtil.file(widgetPath, dataJson);
        if (!(dataJsonFile.exists() && dataJsonFile.isFile())) {
            Console.error(CharSequenceUtil.format("data.json>{}不存在", dataJson));
            return;
        }
        uploadFiles.add(dataJsonFile);

        // Files are uploaded in list order under the single file field: meta.json, then the
        // checked files, then the data file.
        Map<String, Object> formMap = new HashMap<>(4);
        formMap.put("code", name);
        formMap.put("projCode", projCode);
        formMap.put("terminal", terminal);
        formMap.put("file", new MultiFileResource(uploadFiles));
        post(formMap, name);
    }

}
