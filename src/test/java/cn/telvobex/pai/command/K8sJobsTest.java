/*
 * Drives the CLI's deploy, services, pods, logs, delete, image and build commands against a
 * FakePaiServer, and checks both the printed output and the fields, headers or body that reach
 * each endpoint. Each test primes an endpoint's JSON reply with server.json, runs a command in the
 * temporary directory through CliRunner.run, then reads the recorded request back with server.last
 * or server.to. Refusals are proved by an endpoint having no recorded request, since a primed
 * reply alone does not show that a call was made. The build tests share a pai-build.yaml that
 * description() writes into the same directory.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 部署、查看、删除，镜像及合并构建
 */
class K8sJobsTest {

    /**
     * The extension is an instance field, so under JUnit's default per-method lifecycle each test
     * gets a fresh server with no requests recorded.
     */
    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    @Test
    void deployServiceSendsTheFormAndPrintsTheMsg() throws Exception {
        server.json("/cli/k8s/deploy", "{\"code\":200,\"msg\":\"工程pai-demo已部署\"}");
        String out = CliRunner.run(dir, null, "deploy", "service", "-n", "pai-demo", "-b", "develop", "-N", "dev", "-P", "test", "-m", "pai-demo/web");
        assertTrue(out.contains("工程pai-demo已部署"));
        FakePaiServer.Request sent = server.last("/cli/k8s/deploy");
        // The "service" target is expected to arrive as type 1. With no --restart flag, restart is
        // expected to be "n".
        assertEquals("1", sent.field("type"));
        assertEquals("develop", sent.field("branch"));
        assertEquals("dev", sent.field("namespace"));
        assertEquals("test", sent.field("profile"));
        assertEquals("pai-demo/web", sent.field("subModule"));
        assertEquals("n", sent.field("restart"));
    }

    @Test
    void deployPrintsTheAnnexOfAFailure() throws Exception {
        // A 500 reply carrying an annex array; the test needs both the msg and each annex line
        // printed.
        server.json("/cli/k8s/deploy", "{\"code\":500,\"msg\":\"工程pai-demo部署失败\",\"annex\":[\"拉取代码失败：分支x不存在\"]}");
        String out = CliRunner.run(dir, null, "deploy", "data", "-n", "pai-demo", "-b", "x");
        assertTrue(out.contains("工程pai-demo部署失败") && out.contains("拉取代码失败：分支x不存在"));
        // The "data" target maps to type 4.
        assertEquals("4", server.last("/cli/k8s/deploy").field("type"));
    }

    @Test
    void deployStopsOnBadModuleDeclinedBranchAndUnknownRestart() throws Exception {
        // "-m web" lacks the repository prefix that "pai-demo/web" has above, so it is refused
        // with a module-format message.
        assertTrue(CliRunner.run(dir, null, "deploy", "front", "-n", "pai-demo-ui", "-m", "web").contains("仓库子模块格式错误"));
        // The output of this run is not checked; only the assertNull at the end shows that
        // answering "n" sent no deploy request.
        CliRunner.run(dir, "n\n", "deploy", "docker", "-n", "web-box");
        // A 404 from the git project lookup must stop the service deploy with a no-permission
        // message.
        server.json("/cli/git/project", "{\"code\":404,\"msg\":\"工程pai-x还没有Git仓库\"}");
        assertTrue(CliRunner.run(dir, null, "deploy", "service", "-n", "pai-x", "-b", "master", "--restart").contains("没有此工程的权限"));
        // The assertion covers all three runs above: none of them may reach /cli/k8s/deploy.
        assertNull(server.last("/cli/k8s/deploy"));
    }

    @Test
    void deployProtocolPrintsTheMsg() throws Exception {
        server.json("/cli/protocol/deploy", "{\"code\":200,\"msg\":\"工程prot-modbus已部署\"}");
        assertTrue(CliRunner.run(dir, null, "deploy", "protocol", "-i", "132039413923").contains("工程prot-modbus已部署"));
        // Protocol deploys use their own endpoint and send the id, not a name.
        assertEquals("132039413923", server.last("/cli/protocol/deploy").field("id"));
    }

    @Test
    void servicesPrintTheServersTable() throws Exception {
        // data is an already formatted table string, and the test expects it to be printed as it
        // is; -l travels as appLabel.
        server.json("/cli/k8s/get/service", "{\"code\":200,\"data\":\"NAME TYPE\\npai-demo ClusterIP\"}");
        assertTrue(CliRunner.run(dir, null, "services", "-N", "dev", "-l", "pai-demo").contains("pai-demo ClusterIP"));
        assertEquals("pai-demo", server.last("/cli/k8s/get/service").field("appLabel"));
        // Without -N the command prints a missing-parameter message instead of calling the server.
        assertTrue(CliRunner.run(dir, null, "services").contains("缺少参数： -N 命名空间"));
    }

    @Test
    void podsPrintTheServersTable() throws Exception {
        server.json("/cli/k8s/get/pods", "{\"code\":200,\"data\":\"NAME READY\\npai-demo-1 1/1\"}");
        assertTrue(CliRunner.run(dir, null, "pods", "-N", "dev").contains("pai-demo-1 1/1"));
        assertEquals("dev", server.last("/cli/k8s/get/pods").field("namespace"));
    }

    @Test
    void logsPrintThePodsLog() throws Exception {
        server.json("/cli/k8s/logs", "{\"code\":200,\"data\":\"pai-demo 已启动\"}");
        assertTrue(CliRunner.run(dir, null, "logs", "-p", "pai-demo-1", "-N", "dev").contains("pai-demo 已启动"));
        assertEquals("pai-demo-1", server.last("/cli/k8s/logs").field("name"));
    }

    @Test
    void deleteSendsNameAndNamespace() throws Exception {
        server.json("/cli/k8s/delete", "{\"code\":200,\"msg\":\"工程pai-demo已删除\"}");
        assertTrue(CliRunner.run(dir, null, "delete", "-n", "pai-demo", "-N", "dev", "--clean").contains("工程pai-demo已删除"));
        FakePaiServer.Request sent = server.last("/cli/k8s/delete");
        assertEquals("dev", sent.field("namespace"));
        // --clean is sent as the string "true".
        assertEquals("true", sent.field("clean"));
    }

    @Test
    void imagePublishPrintsTheImage() throws Exception {
        server.json("/cli/image/publish", "{\"code\":200,\"data\":\"registry/pai-demo:v1\"}");
        // The printed line is the prefix "已打包成镜像:" followed by the data of the reply.
        assertTrue(CliRunner.run(dir, null, "image", "publish", "-n", "pai-demo", "-t", "v1", "-b", "develop").contains("已打包成镜像:registry/pai-demo:v1"));
        assertEquals("v1", server.last("/cli/image/publish").field("tag"));
    }

    @Test
    void imageListPrintsEveryImage() throws Exception {
        server.json("/cli/image/list", "{\"code\":200,\"data\":[\"registry/pai-demo:v1\",\"registry/pai-demo:v2\"]}");
        String out = CliRunner.run(dir, null, "image", "list", "-n", "pai-demo");
        assertTrue(out.contains("registry/pai-demo:v1") && out.contains("registry/pai-demo:v2"));
    }

    /**
     * The description has namespace dev, dist pai-base-ui and two builds: the first has a branch
     * and the second has a module, which a later test reads back at index 1.
     */
    private void description() throws Exception {
        Files.writeString(dir.resolve("pai-build.yaml"), "pai:\n  namespace: dev\n  dist: pai-base-ui\n  builds:\n"
                + "  - name: pai-demo-ui\n    branch: develop\n  - name: pai-demo\n    module: pai-demo/pai-demo-ui\n");
    }

    @Test
    void buildDeploySendsTheDescriptionAndTheNames() throws Exception {
        description();
        server.json("/cli/build/deploy", "{\"code\":200,\"msg\":\"已合并部署pai-base-ui\",\"data\":\"pai-demo\"}");
        // An unknown -n name is refused locally, so only the following run is counted as a
        // request.
        assertTrue(CliRunner.run(dir, null, "build", "deploy", "-n", "nope").contains("描述文件中不存在工程：nope"));
        // The printed text joins msg and data with a comma: "已合并部署pai-base-ui" + "," + "pai-demo".
        assertTrue(CliRunner.run(dir, null, "build", "deploy", "-n", "pai-demo").contains("已合并部署pai-base-ui,pai-demo"));
        assertEquals(1, server.to("/cli/build/deploy").size());
        FakePaiServer.Request sent = server.last("/cli/build/deploy");
        // The chosen name goes in a header, while the YAML description is sent as a JSON body that
        // keeps its builds in order.
        assertEquals("pai-demo", sent.header("name"));
        JSONObject pai = JSONUtil.parseObj(sent.body).getJSONObject("pai");
        assertEquals("dev", pai.getStr("namespace"));
        assertEquals("pai-demo/pai-demo-ui", pai.getJSONArray("builds").getJSONObject(1).getStr("module"));
    }

    @Test
    void buildDeployReadsARelativeFileFromTheWorkDirAndRefusesOneWithoutBuilds() throws Exception {
        description();
        Files.move(dir.resolve("pai-build.yaml"), dir.resolve("mine.yaml"));
        server.json("/cli/build/deploy", "{\"code\":200,\"msg\":\"已合并部署pai-base-ui\",\"data\":\"pai-demo\"}");
        // -f is resolved against the working directory, so the renamed file is found.
        assertTrue(CliRunner.run(dir, null, "build", "deploy", "-f", "mine.yaml").contains("已合并部署pai-base-ui"));

        // An empty file and a file with pai but no builds are both refused, for deploy and image
        // alike, before any request.
        Files.writeString(dir.resolve("pai-build.yaml"), "");
        assertTrue(CliRunner.run(dir, null, "build", "deploy").contains("描述文件中缺少pai或builds"));
        Files.writeString(dir.resolve("pai-build.yaml"), "pai:\n  namespace: dev\n  dist: pai-base-ui\n");
        assertTrue(CliRunner.run(dir, null, "build", "image").contains("描述文件中缺少pai或builds"));
        // Only the -f run above reached /cli/build/deploy.
        assertEquals(1, server.to("/cli/build/deploy").size());
        assertNull(server.last("/cli/build/image"));
    }

    @Test
    void buildImagePrintsTheImage() throws Exception {
        description();
        server.json("/cli/build/image", "{\"code\":200,\"data\":\"registry/pai-base-ui:v2\"}");
        assertTrue(CliRunner.run(dir, null, "build", "image", "-t", "v2").contains("已打包成镜像:registry/pai-base-ui:v2"));
        assertEquals("v2", server.last("/cli/build/image").header("tag"));
        // Without -n, no name header is sent.
        assertNull(server.last("/cli/build/image").header("name"));
    }
}
