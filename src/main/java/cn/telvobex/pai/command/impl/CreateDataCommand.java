/*
 * Creates a data-platform project. It takes the name from the option or a prompt and checks it
 * against lowercase letters and hyphens. The name is then passed through CliUtil.fixProjectName
 * with type "data" and sent to the server. The form, with the suite code, type 4 and a no-database
 * flag, is handed to the inherited post.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "data", desc = "创建数据中台工程", parent = CreateCommand.class, order = 4)
public class CreateDataCommand extends CreateCommand {

    public CreateDataCommand() {
        super();
        withHelpOption()
                .addOption("n", "name", true, "工程名称（由小写英文字母及连接线[-]组成）\n" +
                        "命名规则:\n1.pai-xxx ,固定前缀 pai- 若不是 pai- 开头会自动加上该前缀\n" +
                        "2.不能以数据中台子工程保留关键字（-algo,-craw,-sync,-svc）结尾")
                .addOption("s", "suite", true, "使用套件标识,将工程与套件进行绑定(选填，可从开发中心套件中复制，如：cn.telvobex.demo)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）")
                .addOption(null, "nodb", false, "表示不需要创建数据库");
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
        // without prompting again.
        if (!CliUtil.isMatch("[a-z\\-]+", name, "工程名称无效，由小写英文字母及连接线[-]组成。更多信息请输入 -h 查看帮助")) {
            return;
        }

        // The name is adjusted by CliUtil.fixProjectName before sending, so the server and the
        // output folder get the adjusted name rather than the typed one.
        name = CliUtil.fixProjectName(name, "data");
        String suitCode = getSuiteCode(commandLine);
        // A capacity of 4 matches the four entries put below.
        Map<String, Object> formMap = new HashMap<>(4);
        formMap.put("name", name);
        formMap.put("type", "4"); // 4个项目类型代表 数据中台
        formMap.put("suitCode", suitCode);
        // Unlike the other entries, which are strings, this value is a Boolean: true only when
        // --nodb was given.
        formMap.put("non-database", commandLine.hasOption("nodb"));

        post(commandLine, formMap);
    }
}
