/*
 * Creates and compiles an APP widget inside a front-end project, which a package.json in the
 * temporary working directory marks. Before all tests, buildCompiler compiles
 * stubs/tangram/TangramCompiler.java from the pai home into tangram/compiler.jar there. Each test
 * then runs widget create or compile and reads meta.json through meta(). The tests check which
 * files are written, the initial info values, and that a compile raises build and sets version
 * only when it succeeds. The last test points the wrapper properties at a failing compiler
 * download and checks that the existing jar is kept.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;
import cn.telvobex.pai.util.CliUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 在前端工程中创建并编译APP小组件
 */
class WidgetAppTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    private Path widget;

    /**
     * 创建与编译结束时都会清理 Tangram 目录，编译器须已就位
     */
    @BeforeAll
    static void compilerInPlace() throws Exception {
        buildCompiler();
    }

    @BeforeEach
    void frontProject() throws Exception {
        // The package.json content does not matter; one test deletes the file to check the
        // front-project guard.
        Files.writeString(dir.resolve("package.json"), "{}");
        widget = dir.resolve("static/widget/app/demo_card");
    }

    @Test
    void createAppWritesTheWidgetFiles() throws Exception {
        // The name demo_card is expected to give type DemoCard. A new widget starts at version
        // 0.0.1 and build 0.
        CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "demo_card", "-d", "演示");
        for (String name : new String[]{"demo_card.xml", "meta.json", "icon.png", "thumb.png", "README.md"}) {
            assertTrue(Files.isRegularFile(widget.resolve(name)), name);
        }
        JSONObject info = meta().getJSONObject("info");
        assertEquals("DemoCard", info.getStr("type"));
        assertEquals("演示", info.getStr("desc"));
        assertEquals("0.0.1", info.getStr("version"));
        assertEquals(0, info.getInt("build"));
        assertEquals("demo_card.xml", info.getStr("file"));

        // Creating the widget again prints that it exists and leaves the first description
        // unchanged.
        String again = CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "demo_card", "-d", "其他");
        assertTrue(again.contains("已存在"));
        assertEquals("演示", meta().getJSONObject("info").getStr("desc"));
    }

    @Test
    void createAppRefusesBadNamesAndOtherFolders() throws Exception {
        // "Demo-Card" is refused, and no static folder is created.
        assertTrue(CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "Demo-Card", "-d", "x").contains("小组件名称无效"));
        assertFalse(Files.exists(dir.resolve("static")));

        Files.delete(dir.resolve("package.json"));
        assertTrue(CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "demo_card", "-d", "x").contains("请先进入前端工程根目录"));
        assertFalse(Files.exists(dir.resolve("static")));
    }

    @Test
    void compileAppRunsTheCompilerAndRaisesTheBuild() throws Exception {
        // Compiling before creating reports that the widget is missing.
        assertTrue(CliRunner.run(dir, null, "widget", "compile", "app", "-n", "demo_card").contains("小组件不存在"));

        CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "demo_card", "-d", "演示");
        // A successful compile writes DemoCard.json and DemoCard.out, raises build from 0 to 1 and
        // takes the version from -v.
        CliRunner.run(dir, null, "widget", "compile", "app", "-n", "demo_card", "-v", "1.0.1");
        assertTrue(Files.isRegularFile(widget.resolve("DemoCard.json")));
        assertTrue(Files.readString(widget.resolve("DemoCard.out")).startsWith("DemoCard 1"));
        JSONObject info = meta().getJSONObject("info");
        assertEquals(1, info.getInt("build"));
        assertEquals("1.0.1", info.getStr("version"));

        // Unclosed XML makes the compile fail, so build stays at 1 and version stays at 1.0.1 even
        // though 1.0.2 was requested.
        Files.writeString(widget.resolve("demo_card.xml"), "<vh><text>");
        CliRunner.run(dir, null, "widget", "compile", "app", "-n", "demo_card", "-v", "1.0.2");
        info = meta().getJSONObject("info");
        assertEquals(1, info.getInt("build"));
        assertEquals("1.0.1", info.getStr("version"));
    }

    @Test
    void failedCompilerDownloadKeepsTheOldCompilerToRetryLater() throws Exception {
        Path home = Path.of(CliUtil.getPaiHome());
        Path properties = Files.createDirectories(home.resolve(".pai/wrapper")).resolve("pai-wrapper.properties");
        Path compiler = home.resolve("tangram/compiler.jar");
        long before = Files.getLastModifiedTime(compiler).toMillis();
        // A 404 whose Last-Modified is 3,600,000 ms (one hour) after the jar's own time, so the
        // remote compiler looks newer but cannot be fetched.
        server.reply("/tangram.zip", 404, "text/plain", new byte[0], "Last-Modified", DateUtil.formatHttpDate(new Date(before + 3600 * 1000L)));
        Files.writeString(properties, "distributionTangramUrl=" + System.getProperty("pai-server") + "/tangram.zip\n");
        try {
            CliRunner.run(dir, "Y\n", "widget", "create", "app", "-n", "demo_card", "-d", "演示");
            // An unchanged modification time shows that the old jar was neither replaced nor
            // removed.
            assertEquals(before, Files.getLastModifiedTime(compiler).toMillis());
        } finally {
            // Deleted in finally so that later tests do not reach the failing URL.
            Files.delete(properties);
        }
    }

    private JSONObject meta() throws Exception {
        return JSONUtil.parseObj(Files.readString(widget.resolve("meta.json")));
    }

    /**
     * 把 stubs/ 中的编译器替身打包到 pai 主目录的 tangram/compiler.jar
     */
    private static void buildCompiler() throws Exception {
        Path home = Path.of(CliUtil.getPaiHome());
        Path classes = Files.createTempDirectory("tangram");
        Path jar = home.resolve("tangram/compiler.jar");
        Files.createDirectories(jar.getParent());
        // Both tools must exit with 0; the jar's entry point is the TangramCompiler class.
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow()
                .run(System.out, System.err, "-d", classes.toString(), home.resolve("stubs/tangram/TangramCompiler.java").toString()));
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow()
                .run(System.out, System.err, "--create", "--file", jar.toString(), "--main-class", "TangramCompiler", "-C", classes.toString(), "."));
    }
}
