/*
 * Creates or updates the YAML build description one build entry at a time. A build name is
 * required and is prompted for if missing. If the description file exists, it is loaded, and a
 * confirmation is asked before a differing namespace or dist replaces the stored one. Otherwise
 * namespace and dist are taken from options or prompts to start a new Pai. The build with the same
 * name (case ignored) is then updated, or appended if none matches, and the whole file is
 * rewritten.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.yaml.snakeyaml.Yaml;

@Cmd(name = "gen", desc = "构建描述文件", parent = BuildCommand.class, order = 1)
public class BuildGenCommand extends BuildCommand {

    public BuildGenCommand() {
        withHelpOption()
            .addOption("d", "dist", true, "合并后的工程名")
            .addOption("n", "name", true, "被合并工程名称")
            .addOption("N", "namespace", true, "命名空间")
            .addOption("b", "branch", true, "仓库分支(git default branch)")
            .addOption("r", "repository", true, "Git仓库URL")
            .addOption("m", "module", true, "仓库子模块（工程主目录/子目录）")
            .addOption("P", "profile", true, "Profile")
            .addOption("f", "filename", true, "描述文件名(默认pai-build.yaml)");
    }

    @Override
    protected String example() {
        StringBuilder sb = new StringBuilder();
        String pai = CliUtil.getPaiName();
        String name = name();
        sb.append(CharSequenceUtil.format(" {} {} -N namespace -d pai-base-ui -f pai-build.yaml -n pai-demo-ui -b develop", pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo -m pai-demo/pai-demo-ui", LINE_SEPARATOR, pai, name));
        sb.append(CharSequenceUtil.format("{} {} {} -n pai-demo-ui -b develop -r https://domain/pai-demo-ui.git", LINE_SEPARATOR, pai, name));
        return sb.toString();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String filename = commandLine.getOptionValue("filename");
        String dist = commandLine.getOptionValue("dist");
        String name = commandLine.getOptionValue("name");
        String namespace = commandLine.getOptionValue("namespace");
        String branch = commandLine.getOptionValue("branch");
        String repository = commandLine.getOptionValue("repository");
        String module = commandLine.getOptionValue("module");
        String profile = commandLine.getOptionValue("profile");
        Yaml yaml = new Yaml();
        if (CharSequenceUtil.isBlank(name)) {
            // The second argument to inputValue is false in every prompt here. The blank check
            // right after still rejects an empty answer.
            name = CliUtil.inputValue("请输入被合并工程名称：", false);
        }
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数：name");
            return;
        }
        if (CharSequenceUtil.isBlank(filename)) {
            filename = "pai-build.yaml";
        }
        File currentDirFileName = FileUtil.file(CliUtil.getWorkDirPath(), filename);
        Pai pai;
        // If the name as given is not an existing file, the same name under the work directory is
        // used instead. A brand-new file is therefore written into the work directory.
        if (!FileUtil.isFile(filename)) {
            filename = currentDirFileName.getAbsolutePath();
        }
        if (FileUtil.isFile(filename)) {
            String content = FileUtil.readUtf8String(filename);
            try {
                PaiBuild root = yaml.loadAs(content, PaiBuild.class);
                pai = root.getPai();
                String oldNamespace = pai.getNamespace();
                String oldDist = pai.getDist();
                // The prompt appears only when a non-blank option differs from the stored value.
                // For example, the file has namespace ns1 and -N ns2 is given. A blank option
                // never triggers it.
                if ((CharSequenceUtil.isNotBlank(namespace) && !CharSequenceUtil.equals(namespace, oldNamespace))
                    || (CharSequenceUtil.isNotBlank(dist) && !CharSequenceUtil.equals(dist, oldDist))) {
                    String override = CliUtil.inputValue("namespace及dist不一致，确认是否覆盖文件？(y/n)", false);
                    // Any answer other than y or Y aborts without writing the file.
                    if (!"Y".equalsIgnoreCase(override)) {
                        return;
                    }
                    // Only non-blank options replace stored values. For example, -d new-ui with no
                    // -N changes dist and keeps the old namespace.
                    pai.setNamespace(CharSequenceUtil.blankToDefault(namespace, oldNamespace));
                    pai.setDist(CharSequenceUtil.blankToDefault(dist, oldDist));
                }
            } catch (RuntimeException e) {
                Console.error("描述文件解析失败：{}，描述文件：{}", e.getMessage(), content);
                CliUtil.debug(e);
                return;
            }
        } else {
            if (CharSequenceUtil.isBlank(namespace)) {
                namespace = CliUtil.inputValue("请输入命名空间：", false);
            }
            if (CharSequenceUtil.isBlank(dist)) {
                dist = CliUtil.inputValue("请输入合并后的工程名：", false);
            }
            if (CharSequenceUtil.isBlank(namespace)) {
                Console.error("缺少参数：namespace");
                return;
            }
            if (CharSequenceUtil.isBlank(dist)) {
                Console.error("缺少参数：dist");
                return;
            }
            pai = new Pai();
            pai.setNamespace(namespace);
            pai.setDist(dist);
        }

        List<Build> builds = pai.getBuilds();
        // A missing or empty list is replaced with a new ArrayList set on pai, so that the add
        // below lands in the saved object.
        if (CollUtil.isEmpty(builds)) {
            builds = new ArrayList<>();
            pai.setBuilds(builds);
        }
        // The lambda needs an effectively final copy because name may have been reassigned from
        // the prompt.
        String finalName = name;
        Build build = builds.stream().filter(item -> finalName.equalsIgnoreCase(item.getName())).findFirst().orElse(null);
        if (null == build) {
            build = new Build();
            builds.add(build);
        }
        // All fields are overwritten from the current options. An existing entry's branch, module,
        // repository or profile becomes null when that option is omitted, and its name takes the
        // case typed on the command line.
        build.setName(finalName);
        build.setBranch(branch);
        build.setModule(module);
        build.setRepository(repository);
        build.setProfile(profile);
        JSONObject object = new JSONObject();
        // Wrapping under the key "pai" gives the dumped YAML the same top-level shape that loadAs
        // reads back through PaiBuild.getPai.
        object.set("pai", pai);
        String content = yaml.dumpAsMap(object);
        // The entire file is replaced with the re-dumped content, not patched.
        FileUtil.writeUtf8String(content, filename);
    }
}
