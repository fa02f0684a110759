/*
 * Checks for a newer wrapper jar and downloads it beside the running jar with an ".upgrade"
 * suffix. A null CommandLine marks an automatic check, which is rate-limited through lastCheckTime
 * in pai-wrapper.properties. Manual runs can switch to the preview channel. An automatic run that
 * downloads a new version saves the check time and exits the process. Paths differ when running
 * from an IDE's target/classes directory rather than from the jar.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.URLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * UPGRADE 命令
 */
@Cmd(group = CommandGroup.BASE, name = "upgrade", desc = "更新升级", parent = RootCommand.class, order = 2)
public class UpgradeCommand extends BaseCommand {

    public UpgradeCommand() {
        withHelpOption()
                .addOption(null, "preview", false, "更新预览版");
    }

    @Override
    public void doit(final CommandLine commandLine) throws Exception {
        // 自动升级模式
        final boolean isAutoUpgrade = commandLine == null;
        // 当前运行的文件路径
        final String codePath = URLUtil.getDecodedPath(this.getClass().getProtectionDomain().getCodeSource().getLocation());
        // IDE Debug
        final boolean isIdeDebug = codePath.endsWith("/target/classes/");

        // 当前的 pai-wrapper.properties
        final File propFile = isIdeDebug ? FileUtil.file(FileUtil.getParent(codePath, 2), "bin/.pai/wrapper/pai-wrapper.properties") : FileUtil.file(FileUtil.getParent(codePath, 1), "pai-wrapper.properties");

        //  下载地址
        String wrapperUrl;
        // Stays null when the properties file is absent, which makes saveCheckTime do nothing.
        Properties properties = null;
        // 存在 pai-wrapper.properties
        if (propFile.exists()) {
            properties = new Properties();
            // ISO-8859-1 is the encoding Properties uses by default, and the same one is used
            // again when storing.
            try (BufferedReader reader = FileUtil.getReader(propFile, StandardCharsets.ISO_8859_1)) {
                properties.load(reader);
            }

            // 自动升级，检查缓存（默认缓存时间1小时）
            if (isAutoUpgrade) {
                // A missing or empty lastCheckTime reads as 0, so the first automatic run always
                // goes on to check.
                final long lastCheckTime = Long.parseLong(CharSequenceUtil.emptyToDefault(properties.getProperty("lastCheckTime"), "0"));
                // 最后检查升级时间与现在的时间差小于1小时则不检查
                if (System.currentTimeMillis() - lastCheckTime < 1000 * 60 * 60) {
                    return;
                }
            }

            // When the properties file exists, its wrapperUrl value is used as the download
            // location.
            wrapperUrl = properties.getProperty("wrapperUrl");
        } else {
            // Default download location, used only when no properties file exists.
            wrapperUrl = "https://api.vendor.example/pai/wrapper/latest/pai-wrapper.jar";
        }

        // 预览版本（手动升级有效）
        final boolean preview = !isAutoUpgrade && commandLine.hasOption("preview");
        // Only the first path segment "/latest/" is swapped for "/preview/"; a URL without it
        // stays unchanged.
        if (preview) wrapperUrl = wrapperUrl.replace("/latest/", "/preview/");

        Console.log("正在检查版本，请稍候...");
        // The jar whose age is compared: pai-wrapper.jar in target when run from the IDE,
        // otherwise the running jar itself.
        final File wrapper = isIdeDebug ? FileUtil.file(FileUtil.getParent(codePath, 1), "pai-wrapper.jar") : FileUtil.file(codePath);

        // 检查升级
        Long lastModifyTime = CliUtil.needUpgrade(wrapperUrl, wrapper);
        if (lastModifyTime == null) {
            Console.log("已经是最新版本");

            // 保存缓存时间
            this.saveCheckTime(propFile, properties);
        } else {
            Console.log("发现新的版本，准备下载。");
            CliUtil.debug("下载地址：" + wrapperUrl);
            // The new jar is written next to the current one, not over it.
            final String destUpgrade = wrapper.getAbsolutePath() + ".upgrade";

            CliUtil.download(wrapperUrl, destUpgrade);

            // Manual upgrades finish after the download without saving the check time or exiting.
            if (isAutoUpgrade) {
                // 自动升级：保存缓存时间
                this.saveCheckTime(propFile, properties);

                Console.log();
                Console.log("******已自动更新版本，请重新发送指令******");
                // Ends the process, so the user must re-send the command, as the message says.
                System.exit(0);
            }
        }
    }

    /**
     * 保存检查时间
     */
    private void saveCheckTime(File propFile, Properties properties) throws IOException {
        // Writes the current time as lastCheckTime and rewrites the whole file (append=false),
        // keeping the other loaded keys such as wrapperUrl.
        if (properties != null) {
            properties.setProperty("lastCheckTime", String.valueOf(System.currentTimeMillis()));
            // 保存
            try (BufferedWriter bw = FileUtil.getWriter(propFile, StandardCharsets.ISO_8859_1, false)) {
                properties.store(bw, "auto check version");
            }
        }
    }
}
