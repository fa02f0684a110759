/*
 * Scaffolds a new app widget folder from classpath templates. It first collects and validates
 * name, description, type and version, then asks for a Y confirmation. The folder defaults to
 * static/widget/app/<name> under the working directory, or <directory>/<name> with -D, and
 * creation is refused when <name>.xml already exists there. doCreate writes meta.json from
 * meta.json.tpl with the chosen values and build 0, then copies the layout, icon, thumbnail and
 * README templates; clear runs last.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "app", desc = "创建APP小组件", parent = WidgetCreateCommand.class, order = 1, mode = Mode.NONE)
public class WidgetCreateAppCommand extends WidgetCreateCommand {
    public WidgetCreateAppCommand() {
        withHelpOption()
                .addOption("n", "name", true, "小组件名称（由小写英文字母及下划线[_]组成，以字符开头）")
                .addOption("t", "type", true, "APP小组件类型名称，纯英文驼峰式命名")
                .addOption("v", "version", true, "APP小组件版本，ex: 1.0.0")
                .addOption("d", "desc", true, "APP小组件描述")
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
        sb.append(CharSequenceUtil.format(" {} {} -n pai_demo -d 这是一个演示小组件", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai_demo -d 这是一个演示小组件 -v 1.0.0", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine line) throws Exception {
        if (!isProjectRoot()) {
            return;
        }

        String name = line.getOptionValue("name");
        String type = line.getOptionValue("type");
        String version = line.getOptionValue("version");
        String desc = line.getOptionValue("desc");
        String directory = line.getOptionValue("directory");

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

        // The description is required too: it is prompted for when -d is absent, and blank input
        // ends the command.
        if (CharSequenceUtil.isBlank(desc)) {
            desc = CliUtil.inputValue("请输入小组件描述：");
            if (CharSequenceUtil.isBlank(desc)) {
                Console.error("缺少参数[小组件描述], 更多信息请输入 -h 查看帮助");
                return;
            }
        }

        // Without -t the type is derived from the name: pai_demo is camel-cased to paiDemo and
        // then capitalised to PaiDemo.
        if (CharSequenceUtil.isBlank(type)) {
            type = CharSequenceUtil.upperFirst(CharSequenceUtil.toCamelCase(name));
        }

        // The type, whether given or derived, must consist of letters only.
        if(!CliUtil.isMatch("[a-zA-Z]+", type, "小组件类型，纯英文驼峰式命名。更多信息请输入 -h 查看帮助")){
            return;
        }

        // A missing version defaults to 0.0.1; a given one must pass CliUtil.validVersion.
        if(CharSequenceUtil.isBlank(version)){
            version = "0.0.1";
        }else{
            if (!CliUtil.validVersion(version)) {
                return;
            }
        }


        String output = CliUtil.getWorkDirPath();
        File target = FileUtil.file(output, "static", "widget", "app", name);
        if (CharSequenceUtil.isNotBlank(directory)) {
            target = FileUtil.file(directory, name);
        }
        File xml = FileUtil.file(target, name + ".xml");

        // Refuses to overwrite: an existing <name>.xml stops the command before any confirmation
        // or write.
        if (xml.exists()) {
            Console.error("{} 小组件已存在，如需重建请手动删除", name);
            return;
        }

        Console.log("\n\n创建APP小组件信息如下：");
        Console.log("desc: {}", desc);
        Console.log("type: {}", type);
        Console.log("file: {}.xml", name);
        Console.log("version: {}", version);
        // Only Y or y proceeds; any other answer, including an empty one, exits before the folder
        // is created.
        String result = CliUtil.inputValue("\n请确认是否创建(Y/N)? ", false);
        if (!"Y".equalsIgnoreCase(result)) {
            return;
        }

        //创建目录
        FileUtil.mkdir(target);

        doCreate(xml, type, desc, version);

        //最后清理
        clear();
    }

    private void doCreate(File xml, String type, String desc, String version) {
        // A missing meta.json.tpl resource skips every file write, including the layout copies,
        // even though the folder has already been made and clear still runs afterwards.
        URL url = WidgetCommand.class.getClassLoader().getResource("meta.json.tpl");
        if (null == url) {
            return;
        }

        String json = FileUtil.readString(url, StandardCharsets.UTF_8);
        // If the template text is not JSON, no meta.json is written, but the remaining templates
        // are still copied.
        if (JSONUtil.isTypeJSON(json)) {
            JSONObject metaJson = JSONUtil.parseObj(json);
            JSONObject info = metaJson.getJSONObject("info");
            info.set("type", type);
            info.set("desc", desc);
            info.set("version", version);
            info.set("build", 0);
            info.set("file", xml.getName());

            FileUtil.writeUtf8String(metaJson.toStringPretty(), FileUtil.file(xml.getParent(), "meta.json"));
        }

        copy("layout.xml.tpl", xml);
        copy("icon.png.tpl", FileUtil.file(xml.getParent(), "icon.png"));
        copy("thumb.png.tpl", FileUtil.file(xml.getParent(), "thumb.png"));
        copy("README.md.tpl", FileUtil.file(xml.getParent(), "README.md"));

        Console.log("\n小组件{}已创建, 详细内容请查看{}", FileUtil.getPrefix(xml), xml.getParent());
    }

    /**
     * Streams the classpath resource of the given name into targetFile and closes the stream in
     * finally, even when the write throws.
     */
    private void copy(String fromName, File targetFile) {
        InputStream is = null;
        try {
            is = WidgetCommand.class.getClassLoader().getResourceAsStream(fromName);
            FileUtil.writeFromStream(is, targetFile);
        } finally {
            IoUtil.close(is);
        }
    }
}
