/*
 * Changes a password on the PAI server for either the developer login or the Git repository,
 * chosen by a type string that subclasses pass in. The parent "password" command only prints
 * usage, while the "dev" and "git" subcommands call post. post gathers the account, current
 * password and new password (twice), checks them locally, and sends them as a form POST to
 * /cli/password. On a reported success it clears the stored login ticket. Any failed check prints
 * an error and returns without contacting the server.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.TicketUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

/**
 * Password 命令
 */
@Cmd(group = CommandGroup.BASE, name = "password", desc = "修改密码", parent = RootCommand.class, order = 6)
public class PasswordCommand extends BaseCommand {

    public PasswordCommand() {
        withHelpOption();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        // Running "password" without a subcommand only shows help; the real work happens in post,
        // called by the subclasses.
        usage();
    }

    /**
     * type is "git" or anything else; only "git" turns on the complexity rule and the "Git仓库"
     * wording, and every other value is labelled as the developer login.
     */
    protected void post(final CommandLine commandLine, final String type) {
        String username = commandLine.getOptionValue("username");
        String typeDesc = "git".equals(type) ? "Git仓库" : "开发者登录";

        // With no -u option, the user is prompted for the account interactively.
        if (CharSequenceUtil.isBlank(username)) {
            username = CliUtil.inputValue("请输入账号：", false);
        }
        // This second check catches a blank answer at the prompt. Without it, an empty loginName
        // would be sent to the server.
        if (CharSequenceUtil.isBlank(username)) {
            Console.error("缺少参数： -u 账号 或 --username 账号");
            return;
        }

        // The current developer login password is always what gets checked, whichever password
        // type is being changed.
        String password = CliUtil.inputValue("请输入开发者登录密码：", true);
        if (CharSequenceUtil.isBlank(password)) {
            Console.error("开发者登录密码未填写");
            return;
        }

        String newPassword = CliUtil.inputValue(CharSequenceUtil.format("请输入新的{}密码：", typeDesc), true);
        if (CharSequenceUtil.isBlank(newPassword)) {
            Console.error("新密码未填写");
            return;
        }

        // 密码长度不小于8位
        if (newPassword.length() < 8) {
            Console.error("密码不能小于8位");
            return;
        }

        // Git密码规则
        if ("git".equals(type)) {
            // A Git password must be 8 to 16 characters long and contain an uppercase letter, a
            // lowercase letter, a digit and one character from the bracketed class. For example,
            // "Abcdef1!" passes. The earlier length check has already rejected anything under 8.
            String regex = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#?!@$%^&*-,.+-]).{8,16}$";
            if (!ReUtil.isMatch(regex, newPassword)) {
                Console.error("密码复杂度不够，必须包含一个大写字母、一个小写字母、一个数字、一个特殊字符，长度8到16位。");
                return;
            }
        }

        // The confirmation is compared exactly with the first entry, so a blank or differing
        // retype stops the change before any request is sent.
        String againNewPassword = CliUtil.inputValue(CharSequenceUtil.format("请再次输入新的{}密码：", typeDesc), true);
        if (!newPassword.equals(againNewPassword)) {
            Console.error("两次密码填写不一致");
            return;
        }

        try {
            // requireNonNull turns a null request from HttpHelper into an exception, which the
            // generic catch below reports.
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/password"));
            request.form("type", type);
            request.form("loginName", username);
            request.form("password", password);
            request.form("newPassword", newPassword);

            HttpResponse response = HttpHelper.execute(request);
            // An OK HTTP status alone is not success; the JSON body must also carry success=true.
            // Otherwise its msg is printed.
            if (Objects.nonNull(response) && response.isOk()) { // 返回结果正常
                final JSONObject json = JSONUtil.parseObj(response.body());
                if (Boolean.TRUE.equals(json.getBool("success"))) {
                    Console.log();
                    Console.log(CharSequenceUtil.format("修改{}密码成功,请重新登录。", typeDesc));
                    // Drops the stored ticket, which matches the message telling the user to log
                    // in again.
                    TicketUtil.removeTicket();
                } else {
                    Console.error(json.getStr("msg"));
                }
            } else if (Objects.nonNull(response)) {
                CliUtil.error(response, CharSequenceUtil.format("{}失败", typeDesc));
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。", e);
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("无法修改密码，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }

}
