/*
 * Asks the server to build container images from the YAML description file. The file, by default
 * pai-build.yaml in the work directory, is parsed into a PaiBuild and checked for pai and builds
 * sections. Any -n names must match build entries. The parsed tree is posted as JSON to
 * /cli/build/image, and names, Git credentials, tag, Dockerfile name, platform and base image go
 * as headers. Failures before the request print an error and return early.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.yaml.snakeyaml.Yaml;

/**
 * pai build image 生成镜像
 */
@Cmd(name = "image", desc = "根据描述文件构建镜像", parent = BuildCommand.class, order = 3)
public class BuildImageCommand extends BuildCommand {

    public BuildImageCommand() {
        withHelpOption()
            .addOption("n", "name", true, "工程名(若需指定多个则多指定-n)")
            .addOption("u", "username", true, "Git用户名")
            .addOption("p", "password", true, "Git用户密码")
            .addOption("t", "tag", true, "镜像TAG")
            .addOption("f", "filename", true, "描述文件名(默认pai-build.yaml)")
            .addOption(null, "file", true, "Dockerfile文件名(默认: Dockerfile)")
            .addOption(null, "platform", true, "系统架构（linux/arm64,linux/amd64 ...）")
            .addOption(null, "base", true, "实现动态替换基础镜像，如：ARG BASE=xxx, FROM ${BASE}");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo-ui -n pai-demo2-ui", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo-ui -u demo -p 123456", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo-ui -t v1.0.0.0 -f pai-build.yaml", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String[] names = commandLine.getOptionValues("name");
        String username = commandLine.getOptionValue("username");
        String password = commandLine.getOptionValue("password");
        String tag = commandLine.getOptionValue("tag");
        String filename = commandLine.getOptionValue("filename");
        String file = commandLine.getOptionValue("file");
        String base = commandLine.getOptionValue("base");
        String platform = commandLine.getOptionValue("platform");
        File currentDirFileName = FileUtil.file(CliUtil.getWorkDirPath(), "pai-build.yaml");
        if (CharSequenceUtil.isBlank(filename)) {
            filename = currentDirFileName.getAbsolutePath();
        } else {
            // 相对路径按工作目录解析
            filename = Paths.get(CliUtil.getWorkDirPath()).resolve(filename).toString();
        }
        if (!FileUtil.isFile(filename)) {
            Console.error("未找到描述文件：{}，请确认！", filename);
            return;
        }
        Console.log("找到描述文件：{}", filename);
        String content = FileUtil.readUtf8String(filename);
        Yaml yaml = new Yaml();
        PaiBuild root;
        try {
            // Malformed YAML surfaces as a runtime exception, which is reported together with the
            // raw file content.
            root = yaml.loadAs(content, PaiBuild.class);
        } catch (RuntimeException e) {
            Console.error("描述文件解析失败：{}，描述文件：{}", e.getMessage(), content);
            return;
        }
        // An empty file makes loadAs return null, so it fails here like a file lacking the pai or
        // builds section.
        if (null == root || null == root.getPai() || null == root.getPai().getBuilds()) {
            Console.error("描述文件中缺少pai或builds：{}，请确认！", filename);
            return;
        }
        HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/build/image"));
        // Each name check below calls the supplier for a new stream, since a Stream cannot be
        // traversed twice.
        Supplier<Stream<Build>> supplier = root.getPai().getBuilds()::stream;
        if (null != names) {
            for (String name : names) {
                // The comparison ignores case, while the header below keeps the names exactly as
                // typed.
                if (supplier.get().noneMatch(item -> name.equalsIgnoreCase(item.getName()))) {
                    Console.error("描述文件中不存在工程：{}，请确认！", name);
                    return;
                }
            }
            // Repeated -n values are sent as one comma-joined header, e.g. "a,b". With no -n, the
            // header is omitted.
            request.header("name", String.join(",", names));
        }
        request.header("username", username);
        request.header("password", password);
        request.header("tag", tag);
        request.header("file", file);
        request.header("platform", platform);
        // Per the option help, base feeds a Dockerfile build argument such as ARG BASE used in
        // FROM ${BASE}.
        request.header("base", base);
        String body = JSONUtil.toJsonStr(root);
        request.body(body);
        // The exact JSON body is echoed through CliUtil.debug before sending.
        CliUtil.debug(body);
        Console.log("小π 正在努力中，请耐心等待哦......");
        JSONObject json = HttpHelper.getResponseData(HttpHelper.execute(request));
        if (json != null) {
            if (json.getInt("code") == 200) {
                Console.log("已打包成镜像:".concat(json.getStr("data")));
            } else {
                Console.error(json.getStr("msg"));
                // On failure, an extra annex text from the response is printed after msg, but only
                // when it is not blank.
                String annex = json.getStr("annex");
                if (CharSequenceUtil.isNotBlank(annex)) {
                    Console.error(annex);
                }
            }
        }
    }
}
