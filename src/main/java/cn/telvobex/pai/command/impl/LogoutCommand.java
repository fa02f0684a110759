/*
 * Logs the developer out by posting to /cli/logout. The finally block then calls
 * TicketUtil.removeTicket, whether the call succeeded, was rejected or threw.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.Mode;
import cn.telvobex.pai.util.TicketUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.BASE, name = "logout", desc = "开发者登出", parent = RootCommand.class,order = 5,mode = Mode.NONE)
public class LogoutCommand extends BaseCommand {

    @Override
    protected String example(){
        String pai = CliUtil.getPaiName();
        String name = name();
        return CharSequenceUtil.format(" {} {}",pai,name);
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        try{
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/logout"));
            HttpResponse response = HttpHelper.execute(request);
            // A null or non-OK response skips both messages, leaving only the ticket removal.
            if(Objects.nonNull(response) && response.isOk()){
                JSONObject obj = JSONUtil.parseObj(response.body());
                int code = obj.getInt("code");
                // Only code 200 counts as success here, unlike the login check, which also accepts
                // 0.
                if(200 == code){
                    Console.log("已登出");
                }else{
                    CliUtil.error(response);
                }
            }
        }catch(RuntimeException e){
            // Only RuntimeException is caught; any other exception propagates after the finally
            // block runs.
            Console.error("登出失败，错误描述："+e.getMessage());
        }finally{
            TicketUtil.removeTicket();
        }
    }
}
