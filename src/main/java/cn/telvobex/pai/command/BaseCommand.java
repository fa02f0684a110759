/*
 * Base for commands: a subclass registers options on the shared Options instance, receives raw
 * tokens through setArgs, and run parses them, showing help for -h or otherwise calling the
 * subclass's doit. Help output comes from usage, which combines the @Cmd description, explain, a
 * grouped listing of sub-commands found through CmdUtil.findSubs, the registered options, and
 * examples gathered recursively from sub-commands. name walks the @Cmd parent chain to build the
 * full command path shown in the syntax line.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.command.impl.RootCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.CmdUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.ReflectUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * 命令基类
 */
public abstract class BaseCommand implements Command {

    /**
     * Platform line separator used for every break in help text; subsExample also searches nested
     * example text for it to cut off the first line.
     */
    protected static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Built up by withHelpOption, addOption and addOptionGroup; run parses against it and
     * hasOptions and isHelp count its entries, so options must be added before run is called.
     */
    protected Options options = new Options();
    protected String[] args;


    protected String[] getArgs() {
        return args;
    }

    @Override
    public void setArgs(String[] args) {
        // Must be called before run, which hands these tokens to the parser.
        this.args = args;
    }


    /**
     * 获取命令参数
     *
     * @return 命令参数
     */
    protected Options getOptions() {
        return this.options;
    }

    /**
     * 初始化 help 选项
     */
    protected BaseCommand withHelpOption() {
        // Registers -h/--help with no value; run, hasOptions and isHelp all look for the short
        // name "h", so help handling depends on this option being present.
        this.options.addOption("h", "help", false, "使用帮助");
        return this;
    }


    /**
     * 添加参数
     *
     * @param opt         参数短名
     * @param longOpt     参数长名
     * @param hasArg      是否必须带参数
     * @param description 参数描述
     * @return 当前命令
     */
    public BaseCommand addOption(String opt, String longOpt, boolean hasArg, String description) {
        this.options.addOption(new Option(opt, longOpt, hasArg, description));
        return this;
    }

    /**
     * 添加参数组（互斥）
     *
     * @param group 参数组
     * @return 当前命令
     */
    public BaseCommand addOptionGroup(OptionGroup group) {
        this.options.addOptionGroup(group);
        return this;
    }

    /**
     * 命令帮助
     */
    @Override
    public void usage() {

        HelpFormatter hf = new HelpFormatter();
        // Help lines wrap at 110 characters.
        hf.setWidth(110);
        StringBuilder prefix = new StringBuilder(LINE_SEPARATOR);
        String desc = desc();
        if (CharSequenceUtil.isNotBlank(desc)) {
            prefix.append(desc).append(LINE_SEPARATOR);
        }
        String explain = explain();
        if (CharSequenceUtil.isNotBlank(explain)) {
            prefix.append(explain).append(LINE_SEPARATOR);
        }
        // The syntax prefix is a blank line, the description, the explain text, a blank line, then
        // the syntax label; a blank description or explain is skipped.
        prefix.append(LINE_SEPARATOR).append("语法：").append(LINE_SEPARATOR);
        hf.setSyntaxPrefix(prefix.toString());
        // A null comparator makes HelpFormatter list options in the order they were added instead
        // of sorting them.
        hf.setOptionComparator(null);

        // 子命令
        StringBuilder header = new StringBuilder();
        Map<String, CommandEntity> subs = CmdUtil.findSubs(getClass());
        // findSubs may return null or an empty map; both mean no sub-command section is printed.
        if (subs != null && !subs.isEmpty()) {
            header.append(LINE_SEPARATOR).append("命令：");
            // previous tracks the group of the previous entry; -1 means nothing printed yet, so no
            // blank line comes before the first group.
            CommandEntity previous = new CommandEntity();
            previous.setGroupOrder(-1);
            // Sorting by group order, then by order inside a group, keeps each group's commands
            // together so a heading is printed once per group.
            subs.values().stream()
                    .sorted(Comparator.comparing(CommandEntity::getGroupOrder)
                            .thenComparing(CommandEntity::getOrder))
                    .forEach(entity -> {
                        if (!previous.getGroupOrder().equals(entity.getGroupOrder())) {
                            if (!previous.getGroupOrder().equals(-1)) {
                                header.append(LINE_SEPARATOR);
                            }
                            // Commands in the NONE group get no heading line.
                            if (!entity.getGroupOrder().equals(CommandGroup.NONE.getOrder())) {
                                header.append(LINE_SEPARATOR);
                                header.append(entity.getGroupDesc());
                            }
                            previous.setGroupOrder(entity.getGroupOrder());
                        }
                        header.append(LINE_SEPARATOR);
                        // Pads the name to 19 characters so descriptions line up in one column,
                        // e.g. "init" is followed by 15 spaces.
                        header.append(CharSequenceUtil.format(" {}{}", CharSequenceUtil.padAfter(entity.getName(), 19, " "), entity.getDesc()));
                    });
            header.append(LINE_SEPARATOR);
        }

        // The options heading appears only when at least one option is registered; -h alone
        // counts.
        if (!options.getOptions().isEmpty()) {
            header.append(LINE_SEPARATOR).append("参数：").append(LINE_SEPARATOR);
        }

        String footer = null;

        String sample = example();
        // Root help skips sub-command examples, which would otherwise be gathered from the whole
        // command tree.
        String subExample = getClass().equals(RootCommand.class) ? null : subsExample(subs);

        if (CharSequenceUtil.isNotBlank(sample) || CharSequenceUtil.isNotBlank(subExample)) {
            StringBuilder examples = new StringBuilder();
            examples.append(LINE_SEPARATOR).append("示例：");
            if (CharSequenceUtil.isNotBlank(sample)) {
                examples.append(LINE_SEPARATOR).append(sample);
            }
            if (CharSequenceUtil.isNotBlank(subExample)) {
                examples.append(LINE_SEPARATOR).append(subExample);
            }
            footer = examples.toString();
        }

        // The syntax line is the template filled with the tool name and this command's path; for
        // the root the path is empty.
        hf.printHelp(
                CharSequenceUtil.format(template(), CliUtil.getPaiName(), name()),
                header.toString(),
                options,
                footer);
    }

    /**
     * 输出子命令的示例
     *
     * @param subs 子命令
     * @return 示例内容
     */
    protected String subsExample(Map<String, CommandEntity> subs) {
        StringBuilder subExample = new StringBuilder();
        if (subs != null && !subs.isEmpty()) {
            // Each sub-command is created with its no-argument constructor so its example() can be
            // read, and its own subs are processed recursively; subs that are not BaseCommand
            // contribute nothing.
            subs.values().stream()
                    .sorted(Comparator.comparing(CommandEntity::getGroupOrder)
                            .thenComparing(CommandEntity::getOrder))
                    .forEach((CommandEntity entity) -> {
                        Command cmd = ReflectUtil.newInstance(entity.getClazz());
                        if (BaseCommand.class.isAssignableFrom(cmd.getClass())) {
                            String example = ((BaseCommand) cmd).example();
                            String currentSubsExample = subsExample(CmdUtil.findSubs(cmd.getClass()));
                            if (CharSequenceUtil.isNotBlank(example)
                                    || CharSequenceUtil.isNotBlank(currentSubsExample)) {
                                boolean hasSubGroup = false;

                                // When a sub has no example but its nested text is non-blank, the
                                // first line of that text is tested against the listed Unicode
                                // ranges; on a match, hasSubGroup drops this entity's own
                                // description and its closing blank line.
                                if (CharSequenceUtil.isBlank(example) && CharSequenceUtil.isNotBlank(currentSubsExample)) {
                                    String title = currentSubsExample.substring(0, currentSubsExample.indexOf(LINE_SEPARATOR));
                                    hasSubGroup = ReUtil.contains("[\u2e80-\u2eff\u2f00-\u2fdf\u31c0-\u31ef\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\ud840\udc00-\ud869\udedf\ud869\udf00-\ud86d\udf3f\ud86d\udf40-\ud86e\udc1f\ud86e\udc20-\ud873\udeaf\ud87e\udc00-\ud87e\ude1f]", title);
                                }

                                if (!hasSubGroup) {
                                    subExample.append(entity.getDesc()).append(LINE_SEPARATOR);
                                }
                                if (CharSequenceUtil.isNotBlank(example)) {
                                    subExample.append(example);
                                    subExample.append(LINE_SEPARATOR);
                                }
                                if (CharSequenceUtil.isNotBlank(currentSubsExample)) {
                                    subExample.append(currentSubsExample);
                                }
                                if (!hasSubGroup) {
                                    subExample.append(LINE_SEPARATOR);
                                }
                            }
                        }
                    });
        }
        return subExample.toString();
    }

    /**
     * 输出模板
     *
     * @return 模板
     */
    protected String template() {
        Map<String, CommandEntity> subs = CmdUtil.findSubs(getClass());
        // The command placeholder is added to the syntax only when this command has sub-commands.
        return subs != null && !subs.isEmpty() ? "{} {} <命令> [参数]" : "{} {} [参数]";
    }


    /**
     * 命令说明
     *
     * @return 说明
     */
    protected String explain() {
        // Default adds nothing; a subclass overrides it to add a paragraph under the description
        // in usage.
        return null;
    }


    /**
     * 命令示例
     *
     * @return 示例
     */
    protected String example() {
        // Default gives no example; usage and subsExample skip blank values.
        return null;
    }

    /**
     * 运行
     */
    @Override
    public void run() throws Exception {
        CommandLineParser parser = new DefaultParser();
        try {
            // With stopAtNonOption true, parsing stops at the first token that is not a known
            // option, and that token and the rest are kept as plain arguments instead of raising
            // an error.
            CommandLine commandLine = parser.parse(options, args, true);
            // Help takes priority: when -h is present, doit is not called even if other options
            // are given.
            if (commandLine.hasOption('h')) {
                usage();
            } else {
                doit(commandLine);
            }
        } catch (MissingArgumentException exp) {
            Option option = exp.getOption();
            Console.error(CharSequenceUtil.format("命令解析失败, 缺失了参数 [{}]， 正确使用：-{} 参数值 或 --{} 参数值", option.getDescription(), option.getOpt(), option.getLongOpt()));
        } catch (AlreadySelectedException exp) {
            OptionGroup optionGroup = exp.getOptionGroup();
            Console.error("命令解析失败. 参数组重复 >>  " + optionGroup.toString());
        } catch (ParseException exp) {  // unexpected exception
            Console.error("命令解析失败. 原因: " + exp.getMessage());
        }
    }

    /**
     * 执行
     *
     * @param commandLine 解析后的命令行
     */
    protected abstract void doit(CommandLine commandLine) throws Exception;


    @Override
    public String name() {
        // The root command's path is empty.
        if (getClass().equals(RootCommand.class)) {
            return "";
        } else {
            return Optional.ofNullable(getClass().getAnnotation(Cmd.class))
                    .map(cmd -> {
                        StringBuilder name = new StringBuilder();
                        // Builds the path by prepending parent names: a command "b" whose parent
                        // class is annotated "a" with parent RootCommand yields " b", then " a b",
                        // trimmed to "a b"; the walk stops early at a parent without @Cmd.
                        name.append(" ").append(cmd.name());

                        while (!cmd.parent().equals(RootCommand.class)) {
                            cmd = cmd.parent().getAnnotation(Cmd.class);
                            if (cmd == null) {
                                break;
                            }
                            name.insert(0, cmd.name()).insert(0, " ");
                        }
                        return name.toString().trim();
                    }).orElse("");
        }
    }

    @Override
    public String desc() {
        // A missing @Cmd gives an empty description, which usage then skips.
        return Optional.ofNullable(getClass().getAnnotation(Cmd.class))
                .map(Cmd::desc).orElse("");
    }

    @Override
    public boolean hasOptions() {
        // True only when some option other than -h exists: only -h gives false, -h plus one more
        // gives true, one option without -h gives true.
        return options != null && ((options.hasOption("h") && options.getOptions().size() > 1) || (!options.hasOption("h") && !options.getOptions().isEmpty()));
    }

    /**
     * 自定义判断是否帮助指令，部分命令需要参数，又不想没有参数就要显示帮助，只在参数-h的时候才启动帮助
     * 例如: 1. 没有传入参数（且命令还定义了其他参数）, 2: 只有-h，其他情况下就交给命令自己处理
     *
     * @param args 参数
     * @return 是否帮助命令
     */
    protected boolean isHelp(String[] args) {
        // Example with -h and one other option registered: no tokens gives true, ["-h"] gives
        // true, ["--help"] or ["-h", "x"] gives false; with only -h registered, an empty token
        // list gives false.
        return this.options.hasOption("h") && ((this.options.getOptions().size() > 1 && (args == null || args.length == 0))
                || ((args != null && args.length == 1) && "-h".equals(args[0])));
    }

}
