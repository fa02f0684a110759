/*
 * Tests the code-generation commands against FakePaiServer: create for service, front, protocol
 * and docker projects, param, code and widget create chart. Each test queues a zip or JSON reply,
 * runs the command with scripted answers in a temporary directory, then checks the files unpacked
 * there and the fields the command sent. Several cases also check that bad input is rejected
 * locally, so no request reaches the server.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 创建工程、骨架参数、生成代码及图表小组件
 */
class CodeJobsTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    @Test
    void createServiceUnpacksUnderTheFixedName() throws Exception {
        // The project-name header names the folder to unpack into; the single answer is the
        // package prompt's reply, sent as suitCode, while -n demo goes out as pai-demo.
        server.zip("/cli/gen/project", Map.of("pom.xml", "<project/>"), "project-name", "pai-demo");
        String out = CliRunner.run(dir, "cn.telvobex.demo\n", "create", "service", "-n", "demo", "-p", "web", "--nodb");
        assertTrue(out.contains("已创建工程pai-demo"));
        assertTrue(Files.isRegularFile(dir.resolve("pai-demo/pom.xml")));
        // The downloaded archive must not be left beside the unpacked folder.
        assertFalse(Files.exists(dir.resolve("pai-demo.zip")));
        FakePaiServer.Request sent = server.last("/cli/gen/project");
        assertEquals("pai-demo", sent.field("name"));
        assertEquals("1", sent.field("type"));
        assertEquals("cn.telvobex.demo", sent.field("suitCode"));
        assertEquals("web", sent.field("subPackage"));
        assertEquals("normal", sent.field("kind"));
        // For a service, type is 1, kind is normal, and --nodb is sent as the string "true" under
        // non-database.
        assertEquals("true", sent.field("non-database"));
    }

    @Test
    void createFrontAddsTheSuffixAndBadNamesSendNothing() throws Exception {
        server.zip("/cli/gen/project", Map.of("package.json", "{}"));
        // No project-name header here, yet the folder is pai-demo-ui, and the run mode sent by
        // default is nginx.
        CliRunner.run(dir, "\n", "create", "front", "-n", "demo");
        assertTrue(Files.isRegularFile(dir.resolve("pai-demo-ui/package.json")));
        assertEquals("nginx", server.last("/cli/gen/project").field("runMode"));

        // An upper-case name with an underscore and an unknown -m mode are refused before sending,
        // so the count stays at the one front request.
        assertTrue(CliRunner.run(dir, "\n", "create", "service", "-n", "Demo_1").contains("工程名称无效"));
        assertTrue(CliRunner.run(dir, "\n", "create", "front", "-n", "demo", "-m", "apache").contains("错误的模式"));
        assertEquals(1, server.to("/cli/gen/project").size());
    }

    @Test
    void createProtocolLooksUpTheProtocolAndAddsThePrefix() throws Exception {
        // The protocol lookup comes first; its projectName and skeleton feed the generate request,
        // where the name gains a prot- prefix and type is 6.
        server.json("/cli/protocol", "{\"code\":200,\"data\":{\"projectName\":\"modbus\",\"skeleton\":\"modbus-tcp\"}}");
        server.zip("/cli/gen/project", Map.of("pom.xml", "<project/>"));
        CliRunner.run(dir, null, "create", "protocol", "-i", "132039413923");
        assertEquals("132039413923", server.last("/cli/protocol").field("id"));
        FakePaiServer.Request sent = server.last("/cli/gen/project");
        assertEquals("prot-modbus", sent.field("name"));
        assertEquals("6", sent.field("type"));
        assertEquals("modbus-tcp", sent.field("skeleton"));
        assertTrue(Files.isRegularFile(dir.resolve("prot-modbus/pom.xml")));
    }

    @Test
    void createDockerSendsTheGivenImageWithoutAsking() throws Exception {
        server.zip("/cli/gen/project", Map.of("Dockerfile", "FROM openjdk:17\n"));
        // Giving --image skips the image prompt, so no answers are needed; docker projects use
        // type 5.
        String out = CliRunner.run(dir, null, "create", "docker", "-n", "web", "--image", "openjdk:17", "-s", "x");
        assertFalse(out.contains("请输入镜像名"));
        FakePaiServer.Request sent = server.last("/cli/gen/project");
        assertEquals("openjdk:17", sent.field("image"));
        assertEquals("5", sent.field("type"));
    }

    @Test
    void paramPrintsTheServersText() throws Exception {
        // The JSON holds an escaped tab, and the output must contain the real tab character.
        server.json("/cli/project/param/3", "{\"code\":200,\"data\":\"mpName\\t工程中文名称\"}");
        assertTrue(CliRunner.run(dir, null, "param", "micro").contains("mpName\t工程中文名称"));
    }

    @Test
    void codeConfirmsThePackageAndUnpacksUnderSrc() throws Exception {
        // A pom.xml plus DemoApplication.java under src/main/java makes this a service project;
        // the folder holding that class gives the base package cn.telvobex.pai.demo.
        Files.writeString(dir.resolve("pom.xml"), "<project/>");
        Path app = dir.resolve("src/main/java/cn/telvobex/pai/demo/DemoApplication.java");
        Files.createDirectories(app.getParent());
        Files.writeString(app, "class DemoApplication {}");
        server.zip("/cli/gen/code", Map.of("main/java/cn/telvobex/pai/demo/user/entity/User.java", "class User {}"));

        // A -c value of 100 is refused with the not-less-than-5000 message even though the answer
        // is Y.
        assertTrue(CliRunner.run(dir, "Y\n", "code", "-t", "user", "-c", "100").contains("不小于5000"));
        // Answering N at the package confirmation stops the run after showing the base package
        // joined with -p; neither run sends a request.
        assertTrue(CliRunner.run(dir, "N\n", "code", "-t", "user", "-c", "5000", "-p", "user").contains("当前完整包名为cn.telvobex.pai.demo.user"));
        assertTrue(server.to("/cli/gen/code").isEmpty());

        // With Y the zip is unpacked under src, so its main/java entry lands in src/main/java;
        // name is the directory name and subPackage goes out as demo.user.
        CliRunner.run(dir, "Y\n", "code", "-t", "user", "-c", "5000", "-p", "user");
        assertTrue(Files.isRegularFile(dir.resolve("src/main/java/cn/telvobex/pai/demo/user/entity/User.java")));
        FakePaiServer.Request sent = server.last("/cli/gen/code");
        assertEquals(dir.getFileName().toString(), sent.field("name"));
        assertEquals("user", sent.field("table"));
        assertEquals("5000", sent.field("validCode"));
        assertEquals("demo.user", sent.field("subPackage"));

        // Moving the class up one folder makes the detected base package cn.telvobex.pai, and
        // without -p the message shows just that, followed by a comma.
        Files.move(app, app.getParent().resolveSibling("DemoApplication.java"));
        assertTrue(CliRunner.run(dir, "N\n", "code", "-t", "user", "-c", "5000").contains("当前完整包名为cn.telvobex.pai,"));
    }

    @Test
    void chartUnpacksIndexVue() throws Exception {
        // A package.json marks a front project; the chart zip's index.vue is placed under
        // static/widget/web/<name>.
        Files.writeString(dir.resolve("package.json"), "{}");
        server.zip("/cli/gen/chart", Map.of("index.vue", "<template/>"));
        CliRunner.run(dir, null, "widget", "create", "chart", "-n", "sales_chart", "-c", "1342586079");
        assertTrue(Files.isRegularFile(dir.resolve("static/widget/web/sales_chart/index.vue")));
        assertEquals("1342586079", server.last("/cli/gen/chart").field("id"));
        assertEquals("sales_chart", server.last("/cli/gen/chart").field("name"));
    }
}
