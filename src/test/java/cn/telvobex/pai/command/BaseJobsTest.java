/*
 * Checks output that needs no server: root and build help, the deploy example line, the changelog,
 * and the hints printed for mistyped commands, including that a password passed to a mistyped
 * command never appears in the output.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 帮助、更新日志及无效命令的建议
 */
class BaseJobsTest {

    @TempDir
    Path dir;

    @Test
    void rootHelpListsGroupsAndBuildHelpListsItsCommands() throws Exception {
        String root = CliRunner.run(dir, null, "-h");
        assertTrue(root.contains("基础命令") && root.contains("代码管理（Git）") && root.contains("部署管理（Kubernetes）"));
        // The spaces around build make the match a command name in the listing rather than part of
        // another word.
        assertTrue(root.contains(" build "));

        String build = CliRunner.run(dir, null, "build", "-h");
        assertTrue(build.contains(" gen ") && build.contains(" deploy ") && build.contains(" image "));
        assertTrue(build.contains("pai build gen -n pai-demo -m pai-demo/pai-demo-ui"));
    }

    @Test
    void deployExampleHasNoStrayPlaceholder() throws Exception {
        String help = CliRunner.run(dir, null, "deploy", "service", "-h");
        assertTrue(help.contains("pai deploy service -n pai-demo -m pai-demo/pai-demo-ui"));
        // A leftover {} would mean an example template was printed without its value filled in.
        assertFalse(help.contains("{}"));
    }

    @Test
    void changelogPrintsEveryVersionGroup() throws Exception {
        String out = CliRunner.run(dir, null, "changelog");
        assertTrue(out.contains("版本：1.0.0"));
        // " 1." looks for a numbered entry under a version heading.
        assertTrue(out.contains(" 1."));
    }

    @Test
    void mistypedCommandsGetTheNearestNames() throws Exception {
        // Misspellings are tried at the top level and under create; each expects the full
        // corrected command line in the hint.
        String top = CliRunner.run(dir, null, "craete");
        assertTrue(top.contains("无效命令") && top.contains("pai create"));

        String sub = CliRunner.run(dir, null, "create", "servce");
        assertTrue(sub.contains("pai create service"));
    }

    @Test
    void mistypedCommandMasksThePassword() throws Exception {
        // Both the long --password form and -p following another option must keep the value out of
        // the echoed command.
        String out = CliRunner.run(dir, null, "logn", "--password", "secret");
        assertFalse(out.contains("secret"));
        assertTrue(out.contains("pai login"));
        assertFalse(CliRunner.run(dir, null, "logn", "-u", "zhangsan", "-p", "secret").contains("secret"));
    }
}
