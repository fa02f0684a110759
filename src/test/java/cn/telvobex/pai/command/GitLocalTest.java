/*
 * Runs init, add and commit through CliRunner in a temporary directory and checks the result with
 * JGit directly; no server is registered because these commands work on the local repository
 * alone.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * init、add、commit：不需要服务端的本地Git操作
 */
class GitLocalTest {

    @TempDir
    Path dir;

    @Test
    void initAddCommit() throws Exception {
        assertTrue(CliRunner.run(dir, null, "init").contains("初始化成功"));
        assertTrue(Files.isDirectory(dir.resolve(".git")));

        Files.writeString(dir.resolve("a.txt"), "a");
        // The missing path is reported on its own while the existing file is still added.
        String added = CliRunner.run(dir, null, "add", "a.txt", "missing.txt");
        assertTrue(added.contains("add -> a.txt"));
        assertTrue(added.contains("路径 'missing.txt' 不存在"));

        assertTrue(CliRunner.run(dir, null, "commit", "-m", "first").contains("提交代码成功"));
        try (Git git = Git.open(dir.toFile())) {
            RevCommit head = git.log().call().iterator().next();
            assertEquals("first", head.getFullMessage());
        }

        // No add before the second commit; the clean status afterwards shows commit took the
        // modified tracked file by itself.
        Files.writeString(dir.resolve("a.txt"), "b");
        CliRunner.run(dir, null, "commit", "-m", "second");
        try (Git git = Git.open(dir.toFile())) {
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    void addAndCommitOutsideARepositoryAreRefused() throws Exception {
        // Without a .git directory both commands refuse and point at pai init.
        assertTrue(CliRunner.run(dir, null, "add", ".").contains("pai init"));
        assertTrue(CliRunner.run(dir, null, "commit", "-m", "x").contains("pai init"));
    }
}
