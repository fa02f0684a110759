/*
 * Compiles an existing app widget, whose XML lives in static/widget/app/<name> under the working
 * directory or in <directory>/<name>. doit validates the input and checks that the XML exists.
 * doCompile then stamps version, date and file name into the parsed meta.json and writes a
 * <type>.json data file next to the XML. Unless the module is tangram, it also writes
 * templatelist.properties, runs compiler.jar and moves the produced .out file back beside the XML.
 * meta.json is rewritten only when every step reports success, and the shared Tangram build,
 * template and list entries are deleted at the end.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "app", desc = "编译App小组件", parent = WidgetCompileCommand.class, order = 1, mode = Mode.NONE)
public class WidgetCompileAppCommand extends WidgetCompileCommand {
    /**
     * Only -n is prompted for when absent; -v and -D may be left out.
     */
    public WidgetCompileAppCommand() {
        withHelpOption()
                .addOption("n", "name", true, "小组件名称（由小写英文字母及下划线[_]组成，以字符开头）")
                .addOption("v", "version", true, "APP小组件版本，ex: 1.0.0")
                .addOption("D", "directory", true, "小组件存放目录");
    }

    @Override
    protected String explain() {
        return "  1. 通过前端UI工程创建APP小组件，编译完成即可在前端启动后配合APP进行扫码预览效果。\n" +
                "  2. 通过开发者中心数据端工程的数据模型定制图表后回到前端UI工程创建WEB数据小组件。";
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        // Fills the {} placeholders in order with getPaiName() and name(), and places the second
        // example on its own line after LINE_SEPARATOR.
        sb.append(CharSequenceUtil.format(" {} {} -n pai_demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai_demo -v 1.0.1", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine line) throws Exception {
        // Stops before any prompt when package.json is missing, because the default widget path
        // below is resolved from the working directory.
        if (!isProjectRoot()) {
            return;
        }

        String name = line.getOptionValue("name");
        String version = line.getOptionValue("version");
        String directory = line.getOptionValue("directory");

        // A blank or missing -n falls back to an interactive prompt, and blank input there ends
        // the command.
        if (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入小组件名称（由小写英文字母及下划线组成，以字符开头）：");
            if (CharSequenceUtil.isBlank(name)) {
                Console.error("缺少参数[小组件名称], 更多信息请输入 -h 查看帮助");
                return;
            }
        }

        if (!checkName(name)) {
            return;
        }

        // Version is optional here; when it is blank, doCompile keeps the version already stored
        // in meta.json.
        if (CharSequenceUtil.isNotBlank(version)) {
            if (!CliUtil.validVersion(version)) {
                return;
            }
        }

        String output = CliUtil.getWorkDirPath();
        File target = FileUtil.file(output, "static", "widget", "app", name);
        // -D replaces the whole default path: with -D /w and name pai_demo, the XML is looked up
        // at /w/pai_demo/pai_demo.xml, not under static/widget/app.
        if (CharSequenceUtil.isNotBlank(directory)) {
            target = FileUtil.file(directory, name);
        }
        File xml = FileUtil.file(target, name + ".xml");

        if (!xml.exists()) {
            Console.error("{} 小组件不存在，请先创建并开发后再编译", name);
            return;
        }

        // clear runs whenever doCompile returns, including after a failure that doCompile only
        // logged.
        doCompile(xml, version);

        //最后清理
        clear();
    }

    private void doCompile(File widgetXmlFile, String version) {
        if (!widgetXmlFile.exists()) {
            Console.error("未发现小组件XML文件 -> {}", widgetXmlFile.getAbsolutePath());
            return;
        }

        // meta.json must sit in the same folder as the widget XML.
        File metaJsonFile = FileUtil.file(widgetXmlFile.getParent(), "meta.json");
        if (!metaJsonFile.exists()) {
            Console.error("未发现小组件meta.json文件 -> {}", metaJsonFile.getAbsolutePath());
            return;
        }

        // An empty Tangram path and a missing compiler.jar both end the compile with the same
        // message.
        String tangramPath = CliUtil.detectTangram();
        File compilerJar = FileUtil.file(tangramPath, "compiler.jar");
        // 创建data文件，跟templatelist.properties文件
        // 执行命令java -jar compiler.jar jarBuild，生成build/out/Demo.out文件，Demo.out为meta.json中元素类型type名
        // 然后复制out文件到小组件目录
        if (CharSequenceUtil.isEmpty(tangramPath) || !compilerJar.exists()) {
            Console.error("未发现 Tangram 工具，请检查网络是否通畅。");
            return;
        }

        Console.log("检测到 Tangram 工具 -> {}", tangramPath);
        // Edits below change only the in-memory JSON until the final write. A blank version keeps
        // the stored info.version, while date and file are refreshed on every run.
        JSONObject metaJson = JSONUtil.parseObj(FileUtil.readUtf8String(metaJsonFile));
        JSONObject info = metaJson.getJSONObject("info");
        info.set("version", CharSequenceUtil.blankToDefault(version, info.getStr("version")));
        info.set("date", DateUtil.now());
        info.set("file", widgetXmlFile.getName());

        // The data file is written for every module. Only modules other than tangram go on to the
        // template list and the compiler, so a tangram module gets meta.json rewritten without a
        // build increment or an .out file.
        boolean result = createDataJson(widgetXmlFile.getParent(), metaJson);

        if (result && !"tangram".equalsIgnoreCase(info.getStr("module"))) {
            result = createTemplateList(tangramPath, metaJson);

            if (result) {
                result = compileXml2Out(tangramPath, metaJson, widgetXmlFile);
            }
        }

        // Because meta.json is written last, a failed compile leaves the old version, build and
        // date on disk even though <type>.json has already been rewritten.
        if (result) {
            FileUtil.writeString(metaJson.toStringPretty(), metaJsonFile, "UTF-8");
        }
    }

    /**
     * Flattens meta.json into <type>.json: type, then each prop with a non-blank value as a
     * top-level key, each non-empty action value as a JSON string, and non-blank style entries
     * nested under style. For example, props [{key:text,value:Hi},{key:color,value:""}] yield
     * {type, text:Hi}, and color is left out. A later key with the same name overwrites an earlier
     * one, including type.
     */
    private boolean createDataJson(String output, JSONObject metaJson) {

        JSONObject info = metaJson.getJSONObject("info");
        String type = info.getStr("type");

        JSONObject dataJson = JSONUtil.createObj();
        dataJson.set("type", type);

        Optional.ofNullable(metaJson.getJSONArray("props")).ifPresent(props -> {
            for (Object item : props) {
                // Each element is cast to JSONObject, so a props entry that is not an object
                // throws ClassCastException.
                JSONObject prop = (JSONObject) item;
                if (CharSequenceUtil.isNotBlank(prop.getStr("value"))) {
                    dataJson.set(prop.getStr("key"), prop.get("value"));
                }
            }
        });

        Optional.ofNullable(metaJson.getJSONArray("actions")).ifPresent(events -> {
            for (Object item : events) {
                JSONObject event = (JSONObject) item;
                JSONObject value = event.getJSONObject("value");
                // The action value is stored as a JSON string, not a nested object; an action with
                // no value object is left out.
                if (null != value && !value.isEmpty()) {
                    dataJson.set(event.getStr("key"), value.toString());
                }
            }
        });

        Optional.ofNullable(metaJson.getJSONArray("style")).ifPresent(style -> {
            JSONObject styleObj = JSONUtil.createObj();
            for (Object item : style) {
                JSONObject prop = (JSONObject) item;
                if (CharSequenceUtil.isNotBlank(prop.getStr("value"))) {
                    styleObj.set(prop.getStr("key"), prop.get("value"));
                }
            }

            if (!styleObj.isEmpty()) {
                dataJson.set("style", styleObj);
            }
        });


        FileUtil.writeString(dataJson.toStringPretty(), FileUtil.file(output, type + ".json"), "UTF-8");

        return true;
    }

    /**
     * Increments info.build in the in-memory meta JSON and writes one line, file=type,build,
     * replacing the file's previous contents. For example, build 4, file pai_demo.xml and type
     * PaiDemo give pai_demo.xml=PaiDemo,5.
     */
    private boolean createTemplateList(String tangramPath, JSONObject metaJson) {
        JSONObject info = metaJson.getJSONObject("info");
        String type = info.getStr("type");
        String build = String.valueOf(NumberUtil.parseInt(info.getStr("build")) + 1);
        String file = info.getStr("file");
        info.set("build", build);

        //更新templatelist.properties
        File templateListFile = FileUtil.file(tangramPath, "templatelist.properties");

        FileUtil.writeString(CharSequenceUtil.format("{}={},{}", file, type, build), templateListFile, "UTF-8");

        return true;
    }

    /**
     * Copies the XML into the Tangram template folder with overwrite, runs compiler.jar jarBuild
     * with JAVA_HOME's java, and hands the process to CliUtil.console. It then moves
     * build/out/<type>.out next to the XML.
     */
    private boolean compileXml2Out(String tangramPath, JSONObject metaJson, File widgetXmlFile) {
        //复制文件到template目录下 执行命令
        FileUtil.copy(widgetXmlFile, FileUtil.file(tangramPath, "template/" + widgetXmlFile.getName()), true);

        Process process = null;
        try {
            if (CliUtil.isWindows()) {
                // The whole command goes to the shell as one string so that it expands %JAVA_HOME%
                // or $JAVA_HOME. Both the java and jar paths are quoted so that paths containing
                // spaces still work.
                String cmdString = CharSequenceUtil.format("\"%JAVA_HOME%/bin/java\" -jar \"{}\" jarBuild", FileUtil.file(tangramPath, "compiler.jar").getAbsolutePath());
                CliUtil.debug("cmd /c " + cmdString);
                process = RuntimeUtil.exec("cmd", "/c", cmdString);
            } else {
                String shellString = CharSequenceUtil.format("\"$JAVA_HOME/bin/java\" -jar \"{}\" jarBuild", FileUtil.file(tangramPath, "compiler.jar").getAbsolutePath());
                CliUtil.debug("/bin/sh -c " + shellString);
                process = RuntimeUtil.exec("/bin/sh", "-c", shellString);
            }
        } finally {
            try {
                // An exception from CliUtil.console is reported as a compile failure but not
                // rethrown. Success is decided afterwards only by whether the .out file exists.
                CliUtil.console(process);
            } catch (Exception ignored) {
                Console.error("编译失败");
            }
        }

        //生成build/out/Demo.out文件，Demo.out为meta.json中元素类型type名
        JSONObject info = metaJson.getJSONObject("info");
        String type = info.getStr("type");
        File outFile = FileUtil.file(tangramPath, "build/out/" + type + ".out");
        // If the compiler produced no .out file nothing is moved and the compile counts as failed.
        boolean compiled = outFile.exists();
        if (compiled) {
            // Moving with overwrite replaces any older .out file that already sits beside the XML.
            FileUtil.move(outFile, FileUtil.file(widgetXmlFile.getParent(), type + ".out"), true);
        }

        return compiled;
    }

}
