/*
 * Writes a small Maven project into a temporary folder whose path holds a space, then runs the
 * CLI's test, run and stop commands in it. smallProject runs before each test. Its pom pins the
 * compiler and jar plugins and sets demo.App as the main class. App prints one line and, when it
 * is given any argument, sleeps for 60 s so that it stays alive. The test and run cases need Maven
 * to be found, and the output is checked for the MAVEN_HOME notice. The stop case builds the jar
 * itself with the javac and jar tools and starts the jar directly.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 通过 maven-invoker 测试、运行一个小的 Maven 工程，并停止它的 jar
 */
class MavenJobsTest {

    @TempDir
    Path dir;

    private Path project;

    @BeforeEach
    void smallProject() throws Exception {
        // 路径中带空格
        project = Files.createDirectories(dir.resolve("my dir/pai-demo"));
        Files.writeString(project.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                + "  <modelVersion>4.0.0</modelVersion>\n  <groupId>demo</groupId>\n  <artifactId>pai-demo</artifactId>\n"
                + "  <version>1.0.0</version>\n  <properties><maven.compiler.release>17</maven.compiler.release></properties>\n"
                + "  <build><plugins>\n"
                + "    <plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>\n"
                + "    <plugin><artifactId>maven-jar-plugin</artifactId><version>3.4.1</version>\n"
                + "      <configuration><archive><manifest><mainClass>demo.App</mainClass></manifest></archive></configuration></plugin>\n"
                + "  </plugins></build>\n</project>\n");
        Path app = Files.createDirectories(project.resolve("src/main/java/demo")).resolve("App.java");
        // With no arguments App exits right after printing, which the run command relies on. The
        // stop test passes "wait" to enter the 60000 ms sleep.
        Files.writeString(app, "package demo;\n\npublic class App {\n    public static void main(String[] args) throws Exception {\n"
                + "        System.out.println(\"pai-demo says hello\");\n        if (args.length > 0) {\n"
                + "            Thread.sleep(60000);\n        }\n    }\n}\n");
    }

    @Test
    void testRunsMavenInTheProjectOnly() throws Exception {
        // The parent folder has no pom.xml, so the command refuses to run there.
        assertTrue(CliRunner.run(dir, null, "test").contains("请先切换到Maven结构工程的根目录"));
        String out = CliRunner.run(project, null, "test");
        assertTrue(out.contains("检测到 MAVEN_HOME") && out.contains("BUILD SUCCESS"));
        // The compiled App.class shows that Maven ran in the project folder, whose path contains a
        // space.
        assertTrue(Files.isRegularFile(project.resolve("target/classes/demo/App.class")));
    }

    @Test
    void runPackagesAndShowsTheJarsOutput() throws Exception {
        String out = CliRunner.run(project, null, "run");
        assertTrue(out.contains("pai-demo says hello"));
        // The jar name follows artifactId-version: pai-demo-1.0.0.jar.
        assertTrue(Files.isRegularFile(project.resolve("target/pai-demo-1.0.0.jar")));
    }

    @Test
    void stopEndsTheRunningJarOfThisProject() throws Exception {
        // The jar is built by hand at the same path that Maven's package step gives,
        // target/pai-demo-1.0.0.jar.
        Path classes = Files.createDirectories(project.resolve("target/classes"));
        Path jar = project.resolve("target/pai-demo-1.0.0.jar");
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err,
                "-d", classes.toString(), project.resolve("src/main/java/demo/App.java").toString()));
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "--create", "--file", jar.toString(), "--main-class", "demo.App", "-C", classes.toString(), "."));
        Process running = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", jar.toString(), "wait").start();
        try {
            // readNBytes blocks until 10 bytes arrive ("pai-demo s"), so stop is issued only after
            // main has started.
            assertTrue(new String(running.getInputStream().readNBytes(10)).startsWith("pai-demo"));
            CliRunner.run(project, null, "stop");
            // waitFor is true only if the JVM ended within 10 s, well before its 60 s sleep would
            // end.
            assertTrue(running.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Killed in finally so that a failed assertion does not leave the JVM sleeping.
            running.destroyForcibly();
        }
        assertFalse(running.isAlive());
    }
}
