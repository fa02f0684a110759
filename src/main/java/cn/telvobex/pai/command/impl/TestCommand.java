/*
 * Runs the Maven goals clean, compile and test on the project in the working directory, reporting
 * an error when pom.xml is absent.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;

import java.io.File;

import org.apache.commons.cli.CommandLine;

/**
 * Test 命令
 */
@Cmd(group = CommandGroup.CODE, name = "test", desc = "工程单元测试", parent = RootCommand.class, order = 6)
public class TestCommand extends BaseCommand {

    public TestCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String workPath = CliUtil.getWorkDirPath();
        File pomFile = FileUtil.file(workPath, "pom.xml");
        if (pomFile.exists()) {
            // null means no extra Maven property, so tests run, unlike run's
            // -Dmaven.test.skip=true. The boolean result is ignored.
            CliUtil.mavenOperate(pomFile, null, "clean", "compile", "test");
        } else {
            Console.error("请先切换到Maven结构工程的根目录");
        }
    }
}
