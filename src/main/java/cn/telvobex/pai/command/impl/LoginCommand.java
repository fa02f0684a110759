/*
 * Logs a developer in to the PAI platform with a username and password. Whichever is not given as
 * an option is prompted for; the password prompt is passed true and the username prompt false.
 * TicketUtil.removeTicket is called, then the credentials are posted as a JSON body to /cli/login.
 * On a success code the response goes to TicketUtil.saveTicket, with the credentials and an hour
 * count only when --store is set.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.Mode;
import cn.telvobex.pai.util.TicketUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.BASE, name = "login", desc = "开发者登录", parent = RootCommand.class,order = 4,mode = Mode.NONE)
public class LoginCommand extends BaseCommand {

    /**
     * This is kept as a string because it is the fallback for the raw --hour text before parsing.
     */
    private static final String DEFAULT_HOUR = "8";
    /**
     * This upper bound is applied with Math.min, so any larger value is cut to 24.
     */
    private static final int MAX_HOUR = 24;

    public LoginCommand(){
        this.withHelpOption()
                .addOption("u","username",true, "登录开放平台的账号")
                .addOption("p","password",true, "登录开放平台的密码")
                .addOption(null,"store",false, "记住账号密码")
                .addOption(null,"hour",true, CharSequenceUtil.format("记住小时数(最大值：{}, 默认：{})",MAX_HOUR,DEFAULT_HOUR));
    }

    @Override
    protected String example(){
        String pai = CliUtil.getPaiName();
        String name = name();
        return CharSequenceUtil.format(" {} {} -u zhangsan",pai,name);
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String username = commandLine.getOptionValue("username");
        String password = commandLine.getOptionValue("password");

        if(CharSequenceUtil.isBlank(username)){
            username = CliUtil.inputValue("请输入账号：",false);
        }

        if(CharSequenceUtil.isBlank(password)){
            password = CliUtil.inputValue("请输入密码：",true);
        }

        // This runs before the blank check, so the debug dump may show an empty username.
        debug(username,password);

        // Only the username is required; a blank password is still sent.
        if(CharSequenceUtil.isBlank(username)){
            Console.error("缺少参数： -u 账号 或 --username 账号");
            return ;
        }

        JSONObject json = JSONUtil.createObj().set("username",username).set("password",password);

        try {
            // It is called before the request, so whatever it clears stays cleared when the login
            // then fails.
            TicketUtil.removeTicket();
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/login"))
                    .body(json.toString())
                    .timeout(HttpHelper.getConnectTimeout());

            HttpResponse response = HttpHelper.execute(request);

            if(Objects.nonNull(response) && response.isOk()){
                JSONObject obj = JSONUtil.parseObj(response.body());
                int code = obj.getInt("code");
                // 200 或 0 均表示登录成功
                if(200 == code || 0 == code){
                    boolean isStore = commandLine.hasOption("store");
                    if(isStore){
                        // Worked examples: --hour 36 gives min(36, 24) = 24, and no --hour falls
                        // back to "8" and so 8. Non-numeric text makes parseInt throw, which the
                        // generic catch reports as a login failure.
                        int hour = Math.min(Integer.parseInt(CharSequenceUtil.emptyToDefault(commandLine.getOptionValue("hour"),DEFAULT_HOUR)),MAX_HOUR);
                        TicketUtil.saveTicket(response,username,password,hour);
                    }else{
                        // Without --store, the ticket is saved with no credentials and zero hours.
                        TicketUtil.saveTicket(response,null,null,0);
                    }
                    Console.log();
                    Console.log(obj.getStr("annex")+"，欢迎回来！");
                    Console.log();
                }else{
                    CliUtil.error(response);
                }
            }else if(Objects.nonNull(response)){
                CliUtil.error(response);
            }
        } catch (IORuntimeException e) {
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。");
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("登录失败，错误描述："+e.getMessage());
            CliUtil.debug(e);
        }
    }

    /**
     * Prints the server, the username and a masked password, and only through CliUtil.debug. The
     * password shows as null when absent and otherwise as six asterisks, never as the real text.
     */
    private void debug(String username,String password){
        CliUtil.debug(() ->{
            Console.log("--------------------------------------");
            Console.log("调用接口使用账号密码登录，参数：");
            Console.log("  server = " + HttpHelper.getPaiServer());
            Console.log("username = " + username);
            Console.log("password = " + (password == null ? null : "******"));
            Console.log("--------------------------------------");
        });
    }

}
