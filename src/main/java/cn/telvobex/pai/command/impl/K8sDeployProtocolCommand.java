/*
 * Deploys an IoT protocol project through the PAI server for one protocol ID. The ID comes from
 * -i/--id or, when that is blank, from an interactive prompt. It is sent as the form field id on a
 * GET to /cli/protocol/deploy. On an OK reply the JSON msg is printed, and the same object is then
 * passed to CliUtil.printAnnex.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "protocol", desc = "部署物联协议工程", parent = K8sDeployCommand.class,order = 6)
public class K8sDeployProtocolCommand extends BaseCommand{

    public K8sDeployProtocolCommand(){
        this.withHelpOption()
                .addOption("i","id",true,"协议ID");
    }

    @Override
    protected String example(){
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuffer sb = new StringBuffer();
        sb.append(CharSequenceUtil.format(" {} {} -n pai-demo -i 132039413923",pai,name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String id = commandLine.getOptionValue("id");
        // A blank or missing option falls back to the prompt; the second check below stops the
        // command if the prompt also gives blank text.
        if(CharSequenceUtil.isBlank(id)){
            id = CliUtil.inputValue("请输入协议ID:");
        }
        if(CharSequenceUtil.isBlank(id)){
            Console.error("缺少参数： -i 协议ID  或 --id 协议ID");
            return ;
        }

        try {
            // requireNonNull turns a null builder into a NullPointerException, which the catch
            // below reports as a deploy failure.
            HttpRequest request = Objects.requireNonNull(HttpHelper.get("/cli/protocol/deploy"));
            request.form("id",id);
            HttpResponse response = HttpHelper.execute(request);
            if(Objects.nonNull(response) && response.isOk()){
                JSONObject json = JSONUtil.parseObj(response.body());
                Console.log(json.getStr("msg"));
                CliUtil.printAnnex(json);
            }else if(Objects.nonNull(response)){
                // Only a non-null, non-OK response reaches here; a null response from execute ends
                // the command with nothing printed.
                CliUtil.error(response,"物联协议工程部署失败");
            }
        } catch (Exception e) {
            Console.error("无法部署工程，错误描述："+e.getMessage());
            CliUtil.debug(e);
        }

    }
}
