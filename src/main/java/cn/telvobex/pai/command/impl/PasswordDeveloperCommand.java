/*
 * Provides the "dev" subcommand of password, which accepts a -u/--username option and delegates to
 * PasswordCommand.post with type "dev". The help text includes a usage example built from the tool
 * name and this command's name.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.hutool.core.text.CharSequenceUtil;

import org.apache.commons.cli.CommandLine;

/**
 * 开发者密码
 */
@Cmd(group = CommandGroup.NONE, name = "dev", desc = "修改开发者密码", parent = PasswordCommand.class, order = 1)
public class PasswordDeveloperCommand extends PasswordCommand {

    public PasswordDeveloperCommand() {
        // -u takes a value; when it is missing, post prompts for the account instead.
        withHelpOption()
                .addOption("u", "username", true, "账号")
        ;
    }

    @Override
    protected String example() {
        // Builds an example line such as " <pai> dev -u zhangsan" from the tool's name and this
        // command's name.
        final String pai = CliUtil.getPaiName();
        final String name = name();
        StringBuffer sb = new StringBuffer();
        sb.append(CharSequenceUtil.format(" {} {} -u zhangsan", pai, name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        // "dev" is not "git", so post skips the Git complexity regex and uses the developer-login
        // wording.
        super.post(commandLine, "dev");
    }
}
