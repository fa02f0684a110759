/*
 * Exercises the upgrade command against a wrapper jar that FakePaiServer serves, using the real
 * pai home from CliUtil.getPaiHome rather than a temporary folder. configure saves any existing
 * pai-wrapper.properties, creates a one-byte target/pai-wrapper.jar if none exists, and removes a
 * leftover .upgrade file. restore undoes each of these after every test, so the shared home ends
 * each test as it began. serveJar primes /pai-wrapper.jar with a Last-Modified header and points
 * wrapperUrl at the server. The tests expect a Last-Modified one day ahead to count as newer and a
 * fixed old one not to.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;
import cn.telvobex.pai.command.impl.UpgradeCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 类从 target/classes 运行时，升级读取 bin/.pai/wrapper/pai-wrapper.properties，并以 target/pai-wrapper.jar 为当前版本
 */
class UpgradeCommandTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    private final Path home = Path.of(CliUtil.getPaiHome());
    private final Path properties = home.resolve("bin/.pai/wrapper/pai-wrapper.properties");
    private final Path wrapper = home.resolve("target/pai-wrapper.jar");
    private final Path upgrade = home.resolve("target/pai-wrapper.jar.upgrade");
    private byte[] savedProperties;
    private boolean createdWrapper;

    @BeforeEach
    void configure() throws Exception {
        // null records that no file existed, so restore deletes the file instead of rewriting it.
        savedProperties = Files.exists(properties) ? Files.readAllBytes(properties) : null;
        Files.createDirectories(properties.getParent());
        // Only a wrapper created here is deleted afterwards; an existing one is kept.
        createdWrapper = !Files.exists(wrapper);
        if (createdWrapper) {
            Files.write(wrapper, new byte[]{1});
        }
        Files.deleteIfExists(upgrade);
    }

    @AfterEach
    void restore() throws Exception {
        if (savedProperties == null) {
            Files.deleteIfExists(properties);
        } else {
            Files.write(properties, savedProperties);
        }
        if (createdWrapper) {
            Files.deleteIfExists(wrapper);
        }
        Files.deleteIfExists(upgrade);
    }

    private void serveJar(byte[] jar, long lastModified) throws Exception {
        server.reply("/pai-wrapper.jar", 200, "application/java-archive", jar, "Last-Modified", DateUtil.formatHttpDate(new Date(lastModified)));
        // ISO_8859_1 is the encoding that java.util.Properties uses for files. The pai-server
        // system property supplies the server's base URL.
        Files.writeString(properties, "wrapperUrl=" + System.getProperty("pai-server") + "/pai-wrapper.jar\n", StandardCharsets.ISO_8859_1);
    }

    @Test
    void upgradeDownloadsANewerJarBesideTheWrapper() throws Exception {
        byte[] jar = "newer jar".getBytes(StandardCharsets.UTF_8);
        // 24 * 3600 * 1000 = 86,400,000 ms, one day after now.
        serveJar(jar, System.currentTimeMillis() + 24 * 3600 * 1000L);
        assertTrue(CliRunner.run(dir, null, "upgrade").contains("发现新的版本"));
        // The download lands in pai-wrapper.jar.upgrade beside the wrapper, not over it.
        assertArrayEquals(jar, Files.readAllBytes(upgrade));
    }

    @Test
    void upgradeKeepsAnUpToDateJar() throws Exception {
        // A fixed timestamp that the test expects not to count as newer, so nothing is downloaded.
        serveJar("older jar".getBytes(StandardCharsets.UTF_8), 946684800000L);
        assertTrue(CliRunner.run(dir, null, "upgrade").contains("已经是最新版本"));
        assertFalse(Files.exists(upgrade));
    }

    @Test
    void upgradeFindsItsFilesInAFolderWithSpaces() throws Exception {
        Path root = dir.resolve("my dir");
        Path classes = root.resolve("target/classes");
        // The compiled classes are copied into "my dir/target/classes" and swapped into the class
        // path, so the child JVM runs the CLI from a folder with a space. The properties file
        // moves to the matching bin/.pai/wrapper under the copy.
        FileUtil.copyContent(home.resolve("target/classes").toFile(), classes.toFile(), true);
        serveJar("newer jar".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + 24 * 3600 * 1000L);
        Path moved = Files.createDirectories(root.resolve("bin/.pai/wrapper")).resolve("pai-wrapper.properties");
        Files.move(properties, moved);
        String classPath = System.getProperty("java.class.path").replace(home.resolve("target/classes").toString(), classes.toString());
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", classPath, "cn.telvobex.pai.PaiCliMain", "upgrade").redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("发现新的版本"), out);
        // The .upgrade file must appear under the copy's target folder, not under the real home.
        assertTrue(Files.exists(root.resolve("target/pai-wrapper.jar.upgrade")));
    }

    @Test
    void automaticCheckWaitsAnHourAfterTheLastCheck() throws Exception {
        serveJar("newer jar".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + 24 * 3600 * 1000L);
        // A lastCheckTime of now is appended. The direct doit(null) call is expected to skip the
        // check, so the server sees no jar request and no file is written.
        Files.writeString(properties, "lastCheckTime=" + System.currentTimeMillis() + "\n", StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
        new UpgradeCommand().doit(null);
        assertTrue(server.to("/pai-wrapper.jar").isEmpty());
        assertFalse(Files.exists(upgrade));
    }
}
