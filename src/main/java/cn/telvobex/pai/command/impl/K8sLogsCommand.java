/*
 * Fetches a Kubernetes pod's logs from the PAI server and prints them. Both -p/--pod and
 * -N/--namespace are required, and neither is prompted for. The pod is posted to /cli/k8s/logs as
 * the form field name, together with namespace. The data field of the JSON reply is printed as
 * returned.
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

@Cmd(group = CommandGroup.KUBERNETS, name = "logs", desc = "读取Kubernetes应用日志", parent = RootCommand.class,order = 3)
public class K8sLogsCommand extends BaseCommand {

    public K8sLogsCommand() {
        this.withHelpOption()
                .addOption("p", "pod", true, "Pod应用名称")
                .addOption("N", "namespace", true, "命名空间");
    }

    @Override
    public void doit(CommandLine commandLine) throws Exception {
        String pod = commandLine.getOptionValue("pod");
        String namespace = commandLine.getOptionValue("namespace");
        // The checks run in order, so when both options are missing only the pod error is shown.
        if (CharSequenceUtil.isBlank(pod)) {
            Console.error("缺少参数： -p Pod应用名称 或 --pod Pod应用名称");
            return;
        }
        if (CharSequenceUtil.isBlank(namespace)) {
            Console.error("缺少参数： -N 命名空间 或 --namespace 命名空间");
            return;
        }
        try {
            // This is printed before the request is built, so it appears even when the request
            // then fails.
            Console.log("小π 正在努力中，请耐心等待哦......");
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/k8s/logs")).form("name", pod).form("namespace", namespace);
            HttpResponse response = HttpHelper.execute(request);
            if (response != null && response.isOk()) {
                String result = response.body();
                JSONObject json = JSONUtil.parseObj(result);
                Console.log(json.getStr("data"));
            } else {
                // Any response that is null or not OK goes to CliUtil.error; exceptions from
                // building, sending or parsing are caught below instead.
                CliUtil.error(response);
            }
        } catch (Exception e) {
            Console.error("日志读取失败，错误描述：" + e.getMessage());
            CliUtil.debug(e);
        }
    }
}
