/*
 * Registers the build command under the root command through @Cmd and, when run, only prints its
 * usage, so real work such as writing pai-build.yaml is left to subcommands like gen. It also
 * declares the beans PaiBuild, Pai and Build: PaiBuild wraps one Pai, which holds namespace, dist
 * and a list of Build entries, each with name, branch, module, repository and profile, matching
 * the keys that gen writes.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.Cmd;

import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * 构建描述文件(pai-build.yaml)相关命令，本身只输出帮助
 */
@Cmd(group = CommandGroup.OTHER, name = "build", desc = "多工程合并构建", parent = RootCommand.class, order = 1)
public class BuildCommand extends BaseCommand {

    /**
     * Registers the help option when the object is built; it is the only option this command
     * declares.
     */
    public BuildCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        // Every invocation, with or without -h, ends here and prints the usage text, since the
        // command has no behaviour of its own.
        usage();
    }

    /**
     * 描述文件根节点
     */
    public static class PaiBuild {
        private Pai pai;

        public Pai getPai() {
            return pai;
        }

        public void setPai(Pai pai) {
            this.pai = pai;
        }
    }

    /**
     * 合并后的工程：命名空间、工程名及被合并的工程
     */
    public static class Pai {
        private String namespace;
        private String dist;
        /**
         * Starts as null; nothing in this bean creates an empty list, so callers must check before
         * adding.
         */
        private List<Build> builds;

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getDist() {
            return dist;
        }

        public void setDist(String dist) {
            this.dist = dist;
        }

        public List<Build> getBuilds() {
            return builds;
        }

        public void setBuilds(List<Build> builds) {
            this.builds = builds;
        }
    }

    /**
     * 被合并的工程
     */
    public static class Build {
        private String name;
        private String branch;
        private String module;
        private String repository;
        private String profile;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBranch() {
            return branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getRepository() {
            return repository;
        }

        public void setRepository(String repository) {
            this.repository = repository;
        }

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }
    }
}
