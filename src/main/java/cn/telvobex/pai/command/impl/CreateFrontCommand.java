/*
 * Builds and submits the request that creates a front-end project. The constructor registers the
 * options and example() supplies the usage lines. doit reads the name and mode, prompting for a
 * missing name, and validates both. It then hands a form map to the inherited post together with
 * the command line. Input that fails validation ends the command before anything is posted.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "front", desc = "创建前端工程", parent = CreateCommand.class, order = 2, mode = Mode.NONE)
public class CreateFrontCommand extends CreateCommand {

    public CreateFrontCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称（由小写英文字母及连接线[-]组成）\n命名规则:\n1.pai-xxx-ui, 固定前缀 pai- 及固定后缀 -ui,不符合规范会自动加上前缀或后缀")
                .addOption("m", "mode", true, "前端运行模式:<nginx(默认),node>(选填)")
                .addOption("s", "suite", true, "使用套件标识,将工程与套件进行绑定(选填，可从开发中心套件中复制，如：cn.telvobex.demo)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        // Each line after the first starts with LINE_SEPARATOR, so the three examples print on
        // separate lines; with CLI name P and command name N, the first reads " P N -n
        // pai-demo-ui".
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo-ui", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo-ui -m node", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -s cn.telvobex.demo ", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }


    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // 工程名
        String name = commandLine.getOptionValue("name");
        if (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入工程名称：", false);
        }
        // Validation runs before fixProjectName, so the name must already consist of lowercase
        // letters and hyphens as typed; "Demo-UI" stops here.
        if (!CliUtil.isMatch("[a-z-]+", name, "工程名称无效，由小写英文字母及连接线[-]组成。更多信息请输入 -h 查看帮助")) {
            return;
        }

        // 修正工程名
        name = CliUtil.fixProjectName(name, "front");

        // 前端模式
        String mode = commandLine.getOptionValue("mode");
        if (CharSequenceUtil.isNotBlank(mode)) {
            // The comparison is case-sensitive, so "Nginx" is rejected, while a blank or absent
            // value falls through to the nginx default below.
            if (!"nginx".equals(mode) && !"node".equals(mode)) {
                Console.error("错误的模式，前端工程仅支持<nginx,node>模式");
                return;
            }
        } else {
            mode = "nginx";
        }

        // 获取套件码
        String suitCode = getSuiteCode(commandLine);

        Map<String, Object> formMap = new HashMap<>();
        formMap.put("name", name);
        // "2" is the type code this command sends; the other create commands send their own codes.
        formMap.put("type", "2");
        formMap.put("runMode", mode);
        formMap.put("suitCode", suitCode);

        // 提交表单
        post(commandLine, formMap);
    }
}
