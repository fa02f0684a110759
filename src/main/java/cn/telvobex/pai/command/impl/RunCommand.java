/*
 * Builds the Maven project in the working directory with tests skipped, locates the packaged jar,
 * and launches it with the java executable under JAVA_HOME. The process output is streamed to the
 * console. It stops early when there is no pom.xml, when the Maven build fails, or when no jar is
 * found.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.RuntimeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.CommandLine;

/**
 * Run 命令
 */
@Cmd(group = CommandGroup.CODE, name = "run", desc = "运行工程", parent = RootCommand.class, order = 7)
public class RunCommand extends BaseCommand {

    public RunCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // The working directory must be the Maven project root; pom.xml is looked up directly
        // inside it.
        String workPath = CliUtil.getWorkDirPath();
        File pom = FileUtil.file(workPath, "pom.xml");
        if (!pom.exists()) {
            Console.error("请先切换到Maven结构工程的根目录");
        } else {
            // Runs clean, compile and package with -Dmaven.test.skip=true. A false result, meaning
            // the build failed, ends the command without starting anything.
            if (CliUtil.mavenOperate(pom, "-Dmaven.test.skip=true", "clean", "compile", "package")) {
                // 获取JAR文件
                File jar = CliUtil.getJarFile(workPath);
                if (jar != null) {
                    // process starts as null so the finally block still has a value to pass to
                    // console if exec throws before assigning it.
                    Process process = null;
                    try {
                        // 执行启动命令
                        if (CliUtil.isWindows()) {
                            // An unset JAVA_HOME becomes an empty string, which leaves the
                            // relative path "\bin\java".
                            process = RuntimeUtil.exec(
                                    CharSequenceUtil.nullToEmpty(System.getenv("JAVA_HOME")) + "\\bin\\java",
                                    "-Dfile.encoding=UTF-8",
                                    "-jar",
                                    jar.getAbsolutePath());
                        } else {
                            // Same launch on non-Windows systems, differing only in the "/" path
                            // separator; -Dfile.encoding=UTF-8 matches the UTF-8 charset used to
                            // read the output.
                            process = RuntimeUtil.exec(
                                    CharSequenceUtil.nullToEmpty(System.getenv("JAVA_HOME")) + "/bin/java",
                                    "-Dfile.encoding=UTF-8",
                                    "-jar",
                                    jar.getAbsolutePath());

                        }
                    } finally {
                        // 控制台输出程序执行过程和结果
                        CliUtil.console(process, StandardCharsets.UTF_8);
                    }
                } else {
                    // Reached when packaging succeeded but getJarFile returned null.
                    Console.error("未能找到有效的Jar，无法启动");
                }
            }
        }
    }
}
