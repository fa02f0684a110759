/*
 * Queries project skeleton parameters from the PAI server. The parent command only calls usage().
 * Each subclass overrides doit and calls post with its own type string. post appends that string
 * to /cli/project/param/, sends a GET and prints the reply's data field.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(group = CommandGroup.CODE, name = "param", desc = "项目骨架参数", parent = RootCommand.class,order = 5)
public class ParameterCommand extends BaseCommand{

    public ParameterCommand(){
        this.withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        usage();
    }

    /**
     * Despite its name, this sends a GET. type is concatenated into the path as is, so "4"
     * requests /cli/project/param/4.
     */
    protected void post(String type){
        try {
            HttpRequest request = Objects.requireNonNull(HttpHelper.get("/cli/project/param/"+type));
            HttpResponse response = HttpHelper.execute(request);
            if(Objects.nonNull(response) && response.isOk()){
                String result = response.body();
                JSONObject json = JSONUtil.parseObj(result);
                Console.log(json.getStr("data"));
            }else if(Objects.nonNull(response)){
                CliUtil.error(response,"查询参数失败");
            }
        } catch (IORuntimeException e) {
            // Connection errors are caught before the general handler so they get their own
            // message.
            Console.error("PAI服务器连接失败，请检查网络或确认服务已启动。",e);
            CliUtil.debug(e);
        } catch (Exception e) {
            Console.error("查询参数失败，错误描述："+e.getMessage());
            CliUtil.debug(e);
        }
    }
}
