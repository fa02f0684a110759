/*
 * Stops processes started from the current project's jar by matching the jar's file name against
 * running Java or process command lines. On Windows it runs a cmd loop over jps output, and
 * elsewhere a shell kill over pgrep. It needs pom.xml in the working directory and an existing
 * jar, but it does not rebuild.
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

import org.apache.commons.cli.CommandLine;

/**
 * Stop 命令
 */
@Cmd(group = CommandGroup.CODE, name = "stop", desc = "停止工程", parent = RootCommand.class, order = 8)
public class StopCommand extends BaseCommand {

    public StopCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String workPath = CliUtil.getWorkDirPath();
        // Only checks that pom.xml exists; unlike run, there is no Maven build here.
        if (!FileUtil.exist(workPath, "pom.xml")) {
            Console.error("请先切换到Maven结构工程的根目录");
        } else {
            // 获取JAR文件
            final File jar = CliUtil.getJarFile(workPath);
            // Matching uses only the jar's file name, so any process whose command line contains
            // that name is a match.
            if (jar != null) {
                // 执行命令
                Process process = null;
                // Windows: jps -l lists Java processes, find keeps the lines containing the jar
                // name, and taskkill /F kills the first token (the PID) of each. The ^ escapes the
                // pipe inside the for /f command string.
                if (CliUtil.isWindows()) {
                    process = RuntimeUtil.exec(
                            "cmd",
                            "/c",
                            // 根据jar包名称杀死进程
                            CharSequenceUtil.format("for /f \"tokens=1\" %i in ('jps -l ^| find \"{}\"') do @taskkill /F /PID %i", jar.getName()));
                } else {
                    // Elsewhere: pgrep -f matches against full command lines and kill receives the
                    // PIDs. stderr is discarded, so an empty match prints no kill error.
                    process = RuntimeUtil.exec(
                            "/bin/sh",
                            "-c",
                            // 根据jar包名称杀死进程
                            CharSequenceUtil.format("kill `pgrep -f {}` 2>/dev/null", jar.getName()));
                }
                // 控制台输出
                CliUtil.console(process);
            } else {
                // Reached when getJarFile returns null for the working directory.
                Console.error("未能找到有效的Jar，无法启动");
            }
        }
    }
}
