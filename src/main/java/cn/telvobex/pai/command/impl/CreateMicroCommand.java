/*
 * Creates a mini-program project. doit gathers the project name and a Chinese display name,
 * prompting for whichever is blank. It checks the name against lowercase letters and hyphens, then
 * passes a form map with the suite code to the inherited post. Unlike the front and service
 * commands, it never calls fixProjectName, so the name is sent exactly as entered.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "micro", desc = "创建APP小程序工程", parent = CreateCommand.class, order = 3)
public class CreateMicroCommand extends CreateCommand {

    public CreateMicroCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称（由小写英文字母及连接线[-]组成）")
                .addOption("s", "suite", true, "使用套件标识,将工程与套件进行绑定(选填，可从开发中心套件中复制，如：cn.telvobex.demo)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption("c", "cname", true, "工程中文名称")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）");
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

        // A name such as "Demo" fails here and the command ends before the display name is asked
        // for.
        if (!CliUtil.isMatch("[a-z-]+", name, "工程名称无效，由小写英文字母及连接线[-]组成。更多信息请输入 -h 查看帮助")) {
            return;
        }


        // 工程中文名称
        String cname = commandLine.getOptionValue("cname");
        // The blank line and hint are printed only when prompting; they tell the user that this
        // name is shown when the app switches windows or is run directly.
        if (CharSequenceUtil.isBlank(cname)) {
            Console.log();
            Console.log("移动端切换窗口时或直接运行时将显示此名称");
            cname = CliUtil.inputValue("请输入工程中文名称：", false);
        }

        // 获取套件码
        String suitCode = getSuiteCode(commandLine);

        Map<String, Object> formMap = new HashMap<>();
        formMap.put("name", name);//工程名称
        formMap.put("type", "3");//工程type
        formMap.put("suitCode", suitCode);//套件码
        // The display name goes into the form under the key mpName.
        formMap.put("mpName", cname);

        // 提交表单
        post(commandLine, formMap);
    }
}
