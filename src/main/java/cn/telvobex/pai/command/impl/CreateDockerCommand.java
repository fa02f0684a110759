/*
 * Creates a Docker project. It takes the name from the option or a prompt and checks it against
 * lowercase letters and hyphens. It then takes an image name, asks for a suite code, and builds a
 * form with type 5. The request, download and unpacking are left to the inherited post.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "docker", desc = "创建Docker工程", parent = CreateCommand.class, order = 5)
public class CreateDockerCommand extends CreateCommand {

    public CreateDockerCommand() {
        super();
        withHelpOption()
                .addOption("n", "name", true, "工程名称（由小写英文字母及连接线[-]组成）")
                .addOption("s", "suite", true, "使用套件标识,将工程与套件进行绑定(选填，可从开发中心套件中复制，如：cn.telvobex.demo)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）")
                .addOption(null, "image", true, "镜像名");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -s cn.telvobex.demo ", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        if (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入工程名称：", false);
        }

        // A name such as "pai-demo" fits the pattern. When the check fails, the command returns
        // without prompting for the image or suite.
        if (!CliUtil.isMatch("[a-z\\-]+", name, "工程名称无效，由小写英文字母及连接线[-]组成。更多信息请输入 -h 查看帮助")) {
            return;
        }

        // Without the "image" option the value comes from the prompt below, which accepts a blank
        // answer.
        String image = commandLine.getOptionValue("image");
        if (CharSequenceUtil.isBlank(image)) {
            image = CliUtil.inputValue("请输入镜像名：", false);
        }

        String suitCode = getSuiteCode(commandLine);
        // The map holds name, image, type and suiteCode. post may add "dev".
        Map<String, Object> formMap = new HashMap<>();
        // Unlike the data command, the name is sent exactly as typed, with no call to
        // CliUtil.fixProjectName.
        formMap.put("name", name);
        formMap.put("image", image);
        formMap.put("type", "5"); // 5个项目类型代表docker
        formMap.put("suitCode", suitCode);

        post(commandLine, formMap);
    }
}
