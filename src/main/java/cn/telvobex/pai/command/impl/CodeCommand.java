/*
 * Generates code for one database table through the server. Name, table, message-code start and
 * subpackage come from options or console prompts. The base package is found by looking for a file
 * ending in Application.java under the output's src/main/java/cn/telvobex/pai tree. The user
 * confirms the full package, and the values are then posted to /cli/gen/code. A successful binary
 * response is saved as name_table.zip in the output directory, unpacked, and deleted. A failed
 * check or a declined confirmation returns before any request is made.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;

/**
 * 根据表结构生成代码
 */
@Cmd(group = CommandGroup.CODE, name = "code", desc = "根据表结构生成代码", parent = RootCommand.class, order = 2)
public class CodeCommand extends BaseCommand {

    public CodeCommand() {
        super();
        // Each option is read back by its long name in doit, so renaming a long name here also
        // requires changing the matching getOptionValue call.
        withHelpOption()
                .addOption("t", "table", true, "表名")
                .addOption("n", "name", true, "工程名称(默认当前目录名称)")
                .addOption("o", "output", true, "文件保存绝对路径(默认当前路径)")
                .addOption("c", "validCode", true, "消息编码起始值")
                .addOption("p", "subPackage", true, "子包名");
    }

    @Override
    protected String example() {
        // Builds three example lines joined by LINE_SEPARATOR, each using the executable name from
        // CliUtil and this command's name.
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -t user", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -t user -n pai-demo ", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -t user -p demo", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        String output = commandLine.getOptionValue("output");
        String table = commandLine.getOptionValue("table");
        String validCode = commandLine.getOptionValue("validCode");
        String subPackage = commandLine.getOptionValue("subPackage");

        // The output directory is fixed before anything else, because both the package search and
        // the zip target are built from it.
        if (CharSequenceUtil.isBlank(output)) {
            output = CliUtil.getWorkDirPath();
        }

        // The pom.xml check looks in the working directory, not in output. If that directory holds
        // a pom.xml, the project name is the directory's name; otherwise the prompt repeats until
        // the answer is not blank.
        while (CharSequenceUtil.isBlank(name)) {
            if (FileUtil.exist(CliUtil.getWorkDirPath(), "pom.xml")) {
                name = FileUtil.getName(CliUtil.getWorkDirPath());
            } else {
                name = CliUtil.inputValue("请输入工程名称：", false);
            }
        }
        while (CharSequenceUtil.isBlank(table)) {
            table = CliUtil.inputValue("请输入表名：", false);
        }
        // Unlike the name and table prompts, this one is asked only once. A blank answer skips the
        // numeric check below and is sent as it is.
        if (CharSequenceUtil.isBlank(validCode)) {
            validCode = CliUtil.inputValue("请输入消息编码起始值(不小于5000)：");
        }

        // For example, "4999" and "abc" print the error and stop, while "5000" passes.
        if (CharSequenceUtil.isNotBlank(validCode) && (!NumberUtil.isNumber(validCode) || NumberUtil.parseInt(validCode) < 5000)) {
            Console.error("消息编码起始值只能是数字且不小于5000!");
            return;
        }

        // Normalising to an empty string lets the later concatenation and the format call work on
        // "" rather than on null.
        subPackage = CharSequenceUtil.blankToDefault(subPackage, "");

        // Only files under output/src/main/java/cn/telvobex/pai are searched for the application
        // class, so the detected package is always relative to cn.telvobex.pai.
        File paiPath = FileUtil.file(output, "src", "main", "java", "cn", "telvobex", "pai");
        // An AtomicReference lets the lambda store its result. If several matching files exist,
        // the one visited last wins, because every match overwrites the value.
        AtomicReference<String> applicationDir = new AtomicReference<>();
        FileUtil.walkFiles(paiPath, file -> {
            if (file.isFile() && file.getName().endsWith("Application.java")) {
                applicationDir.set(file.getParent());
            }
        });

        String applicationDirName = "";
        // The startsWith check guards the substring below: it only runs when the found directory
        // lies below paiPath, so the +1 skips the separator. Example: paiPath/demo/web gives
        // "demo.web"; paiPath itself gives no base package.
        if (CharSequenceUtil.isNotBlank(applicationDir.get())
                && applicationDir.get().startsWith(paiPath.getAbsolutePath() + File.separator)) {
            applicationDirName = applicationDir.get()
                    .substring(paiPath.getAbsolutePath().length() + 1)
                    .replace(File.separator, ".");
        }

        if (CharSequenceUtil.isNotBlank(subPackage)) {
            // The subpackage must start with a lowercase letter, followed by at most 30 lowercase
            // letters or dots. For example, "demo.web" passes, while "Demo" and "v2" are rejected.
            if (!ReUtil.isMatch("^[a-z][a-z\\.]{0,30}$", subPackage)) {
                Console.error("子包名只能包含小写英文字母和点,且须英文字母开头,或包名过长!");
                return;
            }

            // A user subpackage is appended to the detected one. For example, detected "demo" with
            // -p order gives "demo.order".
            if (CharSequenceUtil.isNotBlank(applicationDirName)) {
                subPackage = applicationDirName + "." + subPackage;
            }
        } else {
            // Without -p, the detected package is used as the subpackage unchanged, or stays empty
            // when nothing was detected.
            if (CharSequenceUtil.isNotBlank(applicationDirName)) {
                subPackage = applicationDirName;
            }
        }

        // The dot is added only when a subpackage exists, so an empty one yields plain
        // "cn.telvobex.pai" instead of a trailing dot.
        String dot = CharSequenceUtil.isNotBlank(subPackage) ? "." : "";
        // For example, subpackage "demo.order" shows the package cn.telvobex.pai.demo.order.
        String msg = CharSequenceUtil.format("当前完整包名为{}{},是否按照当前包名生成代码？(Y/N)：", "cn.telvobex.pai" + dot, subPackage);
        String val = CliUtil.inputValue(msg);
        // A blank answer counts as yes. Only a non-blank answer other than y or Y cancels the
        // command.
        if (!"y".equalsIgnoreCase(val) && CharSequenceUtil.isNotBlank(val)) {
            return;
        }

        // The parameters are printed before the final check, so they appear even when the check
        // fails.
        debug(name, table, output, validCode);
        if (CharSequenceUtil.isBlank(name) || CharSequenceUtil.isBlank(table) || CharSequenceUtil.isBlank(output)) {
            Console.error("缺少参数，更多信息请输入 -h 查看帮助");
            return;
        }

        try {
            // If HttpHelper.post returns null, requireNonNull throws a NullPointerException. The
            // generic catch below reports it as a generation error.
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/gen/code"))
                    .form("name", name)
                    .form("table", table)
                    .form("validCode", validCode)
                    .form("subPackage", subPackage);
            HttpResponse response = HttpHelper.execute(request);
            // Only an OK response of octet-stream type is treated as a zip. Other non-null
            // responses go to CliUtil.error, and a null response prints nothing here.
            if (Objects.nonNull(response) && response.isOk() && CliUtil.isOctetStream(response)) {
                File target = FileUtil.file(output, name + "_" + table + ".zip");
                response.writeBody(target);
                // When the output directory holds a pom.xml, the archive is unpacked into its src
                // folder. Otherwise it is unpacked straight into the output directory.
                if (FileUtil.exist(target.getParent(), "pom.xml")) {
                    ZipUtil.unzip(target, FileUtil.file(target.getParent(), "src"), CharsetUtil.CHARSET_UTF_8);
                } else {
                    ZipUtil.unzip(target, target.getParentFile(), CharsetUtil.CHARSET_UTF_8);
                }
                // Deletion runs only after a successful unzip. If unzipping throws, control jumps
                // to a catch block and the zip file stays on disk.
                FileUtil.del(target);
                Console.log(CharSequenceUtil.format("{}对象代码已生成", table));
            } else if (Objects.nonNull(response)) {
                CliUtil.error(response, CharSequenceUtil.format("{}对象代码生成失败", table));
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。");
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("无法生成代码，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }

    /**
     * The printing is wrapped in a callback handed to CliUtil.debug, so that helper decides how it
     * runs.
     */
    private void debug(String name, String table, String output, String validCode) {
        CliUtil.debug(() -> {
            System.out.println("--------------------------------------");
            System.out.println("调用接口请求生成代码，参数：");
            System.out.println(" name = " + name);
            System.out.println(" table = " + table);
            System.out.println(" output = " + output);
            System.out.println(" validCode = " + validCode);
            System.out.println("--------------------------------------");
        });
    }
}
