/*
 * Creates a back-end project. doit takes the name from the option or a prompt, rejects anything
 * but lowercase letters and hyphens, and passes it through fixProjectName. It then puts the suite
 * code, sub-package, kind and database flag into a type-"1" form for the inherited post. The
 * --ibmsprot and --nodb switches carry no value; only their presence is read.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.text.CharSequenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "service", desc = "创建后端工程", parent = CreateCommand.class, order = 1, mode = Mode.NONE)
public class CreateServiceCommand extends CreateCommand {

    public CreateServiceCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称（由小写英文字母及连接线[-]组成）\n命名规则:\n1.pai-xxx ,固定前缀 pai- 若不是 pai- 开头会自动加上该前缀\n2.不能以数据中台子工程保留关键字（-algo,-craw,-sync,-svc）结尾")
                .addOption("s", "suite", true, "使用套件标识,将工程与套件进行绑定(选填，可从开发中心套件中复制，如：cn.telvobex.demo)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption("p", "subPackage", true, "子包名")
                .addOption(null, "dev", false, "使用骨架开发分支创建项目（骨架开发阶段调试使用）")
                .addOption(null, "ibmsprot", false, "ibmsprot工程")
                .addOption(null, "nodb", false, "表示不需要创建数据库");
    }

    @Override
    protected String example() {
        // The five example lines cover the plain case and each optional switch; all but the first
        // are prefixed with LINE_SEPARATOR so they print on separate lines.
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -s cn.telvobex.demo ", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -p demo ", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo --nodb", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo --ibmsprot", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        if (CharSequenceUtil.isBlank(name)) {
            name = CliUtil.inputValue("请输入工程名称：", false);
        }
        // A name such as "Demo" stops here, before fixProjectName ever runs.
        if (!CliUtil.isMatch("[a-z-]+", name, "工程名称无效，由小写英文字母及连接线[-]组成。更多信息请输入 -h 查看帮助")) {
            return;
        }

        //修正工程名
        name = CliUtil.fixProjectName(name, "service");

        // 获取套件码
        String suitCode = getSuiteCode(commandLine);
        // Without -p this is null and goes into the form map as a null value.
        String subPackage = commandLine.getOptionValue("subPackage");
        String kind = "normal";
        //若提供--ibmsprot参数，则修改kind值为"ibmsprot"，同时告知给后端
        if (commandLine.hasOption("ibmsprot")) {
            kind = "ibmsprot";
        }

        Map<String, Object> formMap = new HashMap<>(5);
        formMap.put("name", name);//工程名称
        formMap.put("type", "1");//工程type
        formMap.put("suitCode", suitCode);//套件码
        formMap.put("subPackage", subPackage);//子包名
        formMap.put("kind", kind);
        // Stored as a Boolean, true when --nodb is present and false otherwise, so the key is
        // always in the form.
        formMap.put("non-database", commandLine.hasOption("nodb"));
        // 提交表单
        post(commandLine, formMap);
    }
}
