/*
 * Covers publishing widgets, forms, micro and microapp packages. folder() lays out a directory
 * under the temporary working directory with a meta.json and named files whose content is their
 * own path. Each test then runs the CLI and inspects the multipart body or form fields that
 * FakePaiServer recorded. Missing required files must stop a command before any upload. When -p is
 * not given, the project code is expected to be the working directory's folder name.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 发布小组件、表单、小程序及微应用
 */
class UploadJobsTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    private Path folder(String path, String meta, String... files) throws Exception {
        Path folder = dir.resolve(path);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("meta.json"), meta);
        for (String file : files) {
            // Parent folders are created for each file, so nested names such as "web/leave.js"
            // work.
            Files.createDirectories(folder.resolve(file).getParent());
            Files.writeString(folder.resolve(file), file);
        }
        return folder;
    }

    @Test
    void widgetDeployAppUploadsTheFilesMetaNames() throws Exception {
        Path widget = folder("static/widget/app/demo_card",
                "{\"info\":{\"desc\":\"演示\",\"type\":\"DemoCard\",\"icon\":\"icon.png\",\"thumb\":\"thumb.png\"}}",
                "icon.png", "thumb.png", "DemoCard.json");
        server.json("/cli/widget/deploy", "{\"code\":200}");
        // The .out file named after info.type (DemoCard) is required; without it nothing is sent.
        assertTrue(CliRunner.run(dir, null, "widget", "deploy", "app", "-n", "demo_card").contains("[DemoCard.out 文件不存在]"));
        assertNull(server.last("/cli/widget/deploy"));

        Files.writeString(widget.resolve("DemoCard.out"), "out");
        assertTrue(CliRunner.run(dir, null, "widget", "deploy", "app", "-n", "demo_card", "-p", "pai-demo-ui").contains("小组件demo_card已上传"));
        FakePaiServer.Request sent = server.last("/cli/widget/deploy");
        assertEquals("demo_card", sent.field("code"));
        assertEquals("pai-demo-ui", sent.field("projCode"));
        assertEquals("app", sent.field("terminal"));
        // Every file must be a part of the upload: meta.json, the compiled .out and .json files,
        // and the icon and thumb named in meta.
        for (String file : new String[]{"meta.json", "DemoCard.out", "DemoCard.json", "icon.png", "thumb.png"}) {
            assertTrue(sent.body.contains("filename=\"" + file + "\""), file);
        }
    }

    @Test
    void widgetDeployWebRecordsTheCodesAndUploadsTheScript() throws Exception {
        Path widget = folder("static/widget/web/sales_chart", "{\"info\":{\"desc\":\"销售\"}}", "sales_chart.js");
        server.json("/cli/widget/deploy", "{\"code\":200}");
        CliRunner.run(dir, null, "widget", "deploy", "web", "-n", "sales_chart");
        // Web deploy writes widCode back into meta.json in a pretty-printed form, with a space
        // after the colon.
        assertTrue(Files.readString(widget.resolve("meta.json")).contains("\"widCode\": \"sales_chart\""));
        FakePaiServer.Request sent = server.last("/cli/widget/deploy");
        assertEquals("web", sent.field("terminal"));
        // Without -p, projCode is the name of the temporary folder.
        assertEquals(dir.getFileName().toString(), sent.field("projCode"));
        assertTrue(sent.body.contains("filename=\"sales_chart.js\""));
    }

    @Test
    void formDeployUploadsCopiesAndLeavesNoneBehind() throws Exception {
        Path form = folder("static/form/leave", "{\"info\":{\"desc\":\"请假单\"}}", "web/leave.js");
        server.json("/cli/form/deploy", "{\"code\":200}");
        // Only the web copy exists, so the app copy is reported missing. The count afterwards
        // shows that nothing was left in web.
        assertTrue(CliRunner.run(dir, null, "form", "deploy", "-n", "leave").contains("app表单leave.js不存在"));
        assertNull(server.last("/cli/form/deploy"));
        assertEquals(1, count(form.resolve("web")));

        Files.writeString(Files.createDirectories(form.resolve("app")).resolve("leave.js"), "app");
        assertTrue(CliRunner.run(dir, null, "form", "deploy", "-n", "leave").contains("表单leave发布成功"));
        FakePaiServer.Request sent = server.last("/cli/form/deploy");
        assertEquals("all", sent.field("type"));
        assertEquals("leave", sent.field("code"));
        assertTrue(sent.body.contains("filename=\"meta.json\""));
        // Both copies are uploaded as "<terminal>-<word chars>-leave.js", web first and app
        // second; (?s) lets .* cross the newlines of the multipart body.
        assertTrue(sent.body.matches("(?s).*filename=\"web-\\w+-leave\\.js\".*filename=\"app-\\w+-leave\\.js\".*"));
        // Each folder still holds exactly its one file after the upload, so the renamed copies
        // were removed.
        assertEquals(1, count(form.resolve("web")));
        assertEquals(1, count(form.resolve("app")));
    }

    private static long count(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.count();
        }
    }

    @Test
    void microAsksBeforeOverridingAnExistingVersion() throws Exception {
        // Two queued replies: 601 for the first call, then success. The test expects a first call
        // with override=false, a prompt that "Y" answers, and a second call with override=true.
        server.json("/cli/applet/attach", "{\"code\":601}", "{\"success\":true}");
        String out = CliRunner.run(dir, "Y\n", "deploy", "micro", "-n", "mini-demo", "-v", "1.0.0", "-N", "dev", "--h5");
        assertTrue(out.contains("目标版本 1.0.0 已被覆盖"));
        assertEquals(2, server.to("/cli/applet/attach").size());
        FakePaiServer.Request first = server.to("/cli/applet/attach").get(0);
        assertEquals("false", first.field("override"));
        assertEquals("h5", first.field("type"));
        FakePaiServer.Request second = server.last("/cli/applet/attach");
        assertEquals("true", second.field("override"));
        assertEquals("1.0.0", second.field("version"));
        assertEquals("dev", second.field("namespace"));
        assertEquals("h5", second.field("type"));
    }

    @Test
    void microappPublishesThePagesOfPagesJson() throws Exception {
        Files.writeString(dir.resolve("pages.json"), "{\n  // 路由\n  \"paiPathPrefix\": \"/mini\",\n"
                + "  /* 页面 */\n  \"pages\": [{\"path\": \"pages/index/index\", \"navigation-bar-title-text\": \"首页\",\n"
                + "    \"link\": \"https://example.com/a\"} // 首页\n  ]\n}\n");
        server.json("/cli/mirco/app/publish", "{\"code\":200}");
        assertTrue(CliRunner.run(dir, null, "deploy", "microapp").contains("微应用发布成功"));
        FakePaiServer.Request sent = server.last("/cli/mirco/app/publish");
        // With no -n, the app name is the temporary folder's name.
        assertEquals(dir.getFileName().toString(), sent.field("name"));
        assertEquals("/mini", sent.field("basePath"));
        assertTrue(sent.body.contains("\"navigationBarTitleText\":\"首页\""));
        assertTrue(sent.body.contains("\"link\":\"https://example.com/a\""));
    }
}
