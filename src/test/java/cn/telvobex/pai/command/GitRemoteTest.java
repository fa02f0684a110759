/*
 * Tests the Git commands that reach a remote, using a bare repository in the temp directory as
 * origin and FakePaiServer to hand out its location. Before each test the bare repository is
 * created and /cli/git/project is set to return its file URI plus account and user details;
 * remoteCommit seeds the remote through a separate clone, and localProject builds a one-commit
 * project without origin. Tests then run push, clone, pull and releases and check both the
 * recorded request fields and the repositories' state through JGit.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;
import cn.hutool.core.text.CharSequenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 推送、克隆、拉取（本地裸仓库作远端）及发布版本
 */
class GitRemoteTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    /**
     * Recreated for each test inside that test's temp directory.
     */
    private File bare;

    @BeforeEach
    void remote() throws Exception {
        bare = dir.resolve("remote/pai-demo.git").toFile();
        // Created bare with master as initial branch; the handle is closed at once since only the
        // directory is needed.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
        // bare.toURI() is a file URI, which JGit can clone from and push to like any remote URL.
        server.json("/cli/git/project", "{\"code\":200,\"data\":{\"url\":\"" + bare.toURI() + "\",\"username\":\"zhangsan\","
                + "\"password\":\"Git@2026a\",\"loginName\":\"zhangsan\",\"name\":\"张三\",\"email\":\"zhangsan@example.com\"}}");
    }

    /**
     * 在另一个工作区提交一个文件并推送到远端的 master 与 develop
     */
    private void remoteCommit(String file) throws Exception {
        Path work = dir.resolve("seed");
        // The seed clone is made on first use and reopened later, so successive calls stack
        // commits on one history.
        try (Git git = Files.exists(work) ? Git.open(work.toFile())
                : Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve(file), file);
            git.add().addFilepattern(file).call();
            git.commit().setMessage(file).setAuthor("seed", "seed@example.com").setCommitter("seed", "seed@example.com").call();
            // Both branches are force-pushed to HEAD, so master and develop always point at the
            // newest seed commit.
            git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/master"), new RefSpec("HEAD:refs/heads/develop")).setForce(true).call();
        }
    }

    /**
     * 本地新建一个有一次提交、还没有 origin 的工程
     */
    private Path localProject() throws Exception {
        Path project = Files.createDirectories(dir.resolve("pai-demo"));
        // Master is the initial branch and no remote is set, which makes the next push a first
        // push.
        try (Git git = Git.init().setInitialBranch("master").setDirectory(project.toFile()).call()) {
            Files.writeString(project.resolve("pom.xml"), "<project/>");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call();
        }
        return project;
    }

    @Test
    void firstPushSetsOriginFromTheServerAndPushesMasterAndDevelop() throws Exception {
        // The branch endpoint must answer for the first push to finish; its name field and the
        // project call's act and name are checked below.
        server.json("/cli/git/branch", "{\"code\":200}");
        Path project = localProject();
        assertTrue(CliRunner.run(project, null, "push").contains("推送代码成功"));
        assertEquals("push", server.last("/cli/git/project").field("act"));
        assertEquals("pai-demo", server.last("/cli/git/project").field("name"));
        assertEquals("pai-demo", server.last("/cli/git/branch").field("name"));
        try (Git git = Git.open(project.toFile()); Repository remote = Git.open(bare).getRepository()) {
            // origin's url is now the bare repository's URI, and both master and develop exist
            // there.
            assertEquals(bare.toURI().toString(), git.getRepository().getConfig().getString("remote", "origin", "url"));
            assertNotNull(remote.exactRef("refs/heads/master"));
            assertNotNull(remote.exactRef("refs/heads/develop"));
        }
    }

    @Test
    void firstPushRejectedByTheRemoteFailsAndStaysAFirstPush() throws Exception {
        // Seeding the remote first gives it history the local project lacks, so the push cannot
        // fast-forward and is rejected.
        remoteCommit("a.txt");
        Path project = localProject();
        String out = CliRunner.run(project, null, "push");
        assertTrue(out.contains("推送代码失败") && !out.contains("推送代码成功"));
        try (Git git = Git.open(project.toFile())) {
            // No origin is saved after the failure, so the next push is again a first push, and
            // the branch endpoint was never called.
            assertTrue(CharSequenceUtil.isEmpty(git.getRepository().getConfig().getString("remote", "origin", "url")));
        }
        assertNull(server.last("/cli/git/branch"));
    }

    @Test
    void cloneTakesDevelopAndSetsTheUser() throws Exception {
        remoteCommit("a.txt");
        // Cloning into out/pai-demo checks out develop and sets user.name from the server's
        // loginName and name joined by " - ".
        CliRunner.run(dir, null, "clone", "-n", "pai-demo", "-o", dir.resolve("out").toString());
        assertEquals("clone", server.last("/cli/git/project").field("act"));
        try (Git git = Git.open(dir.resolve("out/pai-demo").toFile())) {
            assertEquals("develop", git.getRepository().getBranch());
            assertEquals("zhangsan - 张三", git.getRepository().getConfig().getString("user", null, "name"));
        }
        // A second clone into the same place stops with the already-exists message.
        assertTrue(CliRunner.run(dir, null, "clone", "-n", "pai-demo", "-o", dir.resolve("out").toString()).contains("Git工程已存在"));

        try (Git remote = Git.open(bare)) {
            // With develop renamed on the remote, a fresh clone falls back to master.
            remote.branchRename().setOldName("develop").setNewName("develop-x").call();
        }
        CliRunner.run(dir, null, "clone", "-n", "pai-demo", "-o", dir.resolve("other").toString());
        try (Git git = Git.open(dir.resolve("other/pai-demo").toFile())) {
            assertEquals("master", git.getRepository().getBranch());
        }
    }

    @Test
    void pullBringsTheLatestCommits() throws Exception {
        remoteCommit("a.txt");
        Path project = dir.resolve("pai-demo");
        // The clone is made directly with JGit before the second seed commit, so pull has exactly
        // one new file to bring in.
        Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(project.toFile()).call().close();
        remoteCommit("b.txt");
        assertTrue(CliRunner.run(project, null, "pull").contains("代码已更新到最新版本"));
        assertTrue(Files.exists(project.resolve("b.txt")));
    }

    @Test
    void releasesAsksBeforeOverridingAnExistingTag() throws Exception {
        // The first releases call gets code 700 (tag exists) and the second code 200; after the y
        // answer the command resends the same release with override set to true.
        server.json("/cli/git/releases", "{\"code\":700,\"msg\":\"标签已存在\"}", "{\"code\":200}");
        String out = CliRunner.run(dir, "y\n", "releases", "-n", "pai-demo", "-t", "v1.0.0", "-b", "develop", "-T", "首版");
        assertTrue(out.contains("版本v1.0.0发布成功"));
        assertEquals(2, server.to("/cli/git/releases").size());
        FakePaiServer.Request second = server.last("/cli/git/releases");
        assertEquals("true", second.field("override"));
        assertEquals("v1.0.0", second.field("tagName"));
        assertEquals("develop", second.field("targetBranch"));
        assertEquals("首版", second.field("title"));
    }
}
