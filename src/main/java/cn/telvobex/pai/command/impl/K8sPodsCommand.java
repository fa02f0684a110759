/*
 * Lists Kubernetes pods in a namespace through the PAI server. -N/--namespace is required, while
 * -l/--app-label, matched against metadata.labels.app, is optional and is passed to form as
 * appLabel even when not given. Both go as form fields in a POST to /cli/k8s/get/pods, and the
 * reply's data field is printed as returned.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.command.CommandGroup;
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

@Cmd(group = CommandGroup.KUBERNETS, name = "pods", desc = "查询Kubernetes应用列表", parent = RootCommand.class,order = 2)
public class K8sPodsCommand extends BaseCommand {


    public K8sPodsCommand() {
        this.withHelpOption()
                .addOption("N", "namespace", true, "命名空间")
                .addOption("l", "app-label", true, "标签名称(metadata.labels.app的值)");
    }

    /**
     * Builds two example lines joined by LINE_SEPARATOR, each starting with a space. The first is
     * the pai name and command name followed by -N demo; the second is the same with -l pai-demo
     * appended.
     */
    @Override
    protected String example(){
        String pai = CliUtil.getPaiName();
        String name = name();
        StringBuffer sb = new StringBuffer();
        sb.append(CharSequenceUtil.format(" {} {} -N demo",pai,name));
        sb.append(CharSequenceUtil.format("{} {} {} -N demo -l pai-demo",LINE_SEPARATOR,pai,name));
        return sb.toString();
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String namespace = commandLine.getOptionValue("namespace");
        String appLabel = commandLine.getOptionValue("app-label");
        // Only the namespace is checked, and there is no prompt, so a blank value ends the
        // command.
        if (CharSequenceUtil.isBlank(namespace)) {
            Console.error("缺少参数： -N 命名空间 或 --namespace 命名空间");
            return;
        }

        try {
            HttpRequest request =  Objects.requireNonNull(HttpHelper.post("/cli/k8s/get/pods")).form("namespace",namespace).form("appLabel",appLabel);
            HttpResponse response = HttpHelper.execute(request);
            if (response != null && response.isOk()) {
                String result = response.body();
                JSONObject json = JSONUtil.parseObj(result);
                Console.log(json.getStr("data"));
            } else {
                // Both a null response and a non-OK response are passed on here.
                CliUtil.error(response);
            }
        } catch (Exception e) {
            Console.error("应用列表查询失败，错误描述："+e.getMessage());
            CliUtil.debug(e);
        }
    }
}
