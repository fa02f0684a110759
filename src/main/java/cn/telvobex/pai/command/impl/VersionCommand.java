/*
 * Prints the version and build time from the running jar's manifest, then lists the change-log
 * entries for that version from a "change.log" setting. It works only when the running path is a
 * .jar file. Manifest lines are scanned for the Project-Version: and Build-Time: prefixes. The
 * version captured in the scan selects the change-log group. An IOException ends the command
 * silently, and both the jar and the reader are closed in finally.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.LineHandler;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.setting.Setting;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;

/**
 * VERSION 命令
 */
@Cmd(group = CommandGroup.BASE, name = "version", desc = "查看版本", parent = RootCommand.class, order = 1)
public class VersionCommand extends BaseCommand {

    @Override
    public void doit(final CommandLine commandLine) throws Exception {
        // The standard location of the manifest inside a jar.
        String manifest = "META-INF/MANIFEST.MF";

        String jarFilePath = CliUtil.getRunningPath();
        // From an IDE, or any path not ending in .jar, nothing is printed.
        if (CharSequenceUtil.isNotEmpty(jarFilePath) && jarFilePath.endsWith(".jar")) {
            JarFile jarFile = null;
            InputStreamReader reader = null;
            try {
                jarFile = new JarFile(jarFilePath);
                // 获取jar中的MANIFEST.mf文件
                JarEntry entry = jarFile.getJarEntry(manifest);
                if (entry != null) {
                    // No charset is given, so the manifest is decoded with the platform default.
                    reader = new InputStreamReader(jarFile.getInputStream(entry));

                    Console.log();
                    String projectVersion = "Project-Version:";
                    String buildTime = "Build-Time:";
                    // An AtomicReference lets the line-handler lambda hand the version back out;
                    // an empty value means no Project-Version line was found.
                    AtomicReference<String> version = new AtomicReference<>("");
                    IoUtil.readLines(reader, (LineHandler) s -> {
                        if (s.startsWith(projectVersion)) {
                            // Strips the prefix and trims, so "Project-Version: 1.2.0" yields
                            // "1.2.0". A later matching line would overwrite an earlier one.
                            version.set(CharSequenceUtil.trim(s.replace(projectVersion, "")));

                            Console.log("当前版本：{}", version.get());
                        }

                        if (s.startsWith(buildTime)) {
                            // Build time is printed directly and not stored.
                            Console.log("构建时间：{}", s.replace(buildTime, "").trim());
                        }
                    });

                    // 显示更新日志
                    if (CharSequenceUtil.isNotBlank(version.get())) {
                        Console.log("更新日志：");
                        // Looks up the group named after the version and prints each entry as a
                        // space, the key, a dot and the value.
                        new Setting("change.log").getSetting(version.get())
                                .forEach((key, value) -> Console.log(" ".concat(key).concat(".").concat(value)));
                    }
                }
            } catch (IOException e) {
                // Read errors end the command without output; the finally block still closes the
                // jar and reader.
                return;
            } finally {
                // IoUtil.close accepts the nulls left when the jar failed to open or had no
                // manifest.
                IoUtil.close(jarFile);
                IoUtil.close(reader);
            }
        }
    }
}
