/*
 * Lists a project's images through a GET to /cli/image/list, with the name as a form field. A
 * missing name is an error, not a prompt. HttpHelper.getResponseData turns the response into JSON;
 * when it returns null, nothing more is printed here. Code 200 prints each entry of data on its
 * own line; any other code prints the server's msg.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "list", desc = "工程镜像列表", parent = ImageCommand.class, order = 2)
public class ImageListCommand extends ImageCommand {

    public ImageListCommand() {
        withHelpOption()
                .addOption("n", "name", true, "工程名称");
    }

    @Override
    protected String example() {
        final String pai = CliUtil.getPaiName();
        final String name = name();
        return CharSequenceUtil.format(" {} {} -n {}", pai, name, "pai-demo");
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String name = commandLine.getOptionValue("name");
        if(CharSequenceUtil.isBlank(name)){
            Console.error("缺少参数： -n 工程名称 或 --name 工程名称");
            return;
        }
        Console.log("小π 正在努力中，请耐心等待哦......");

        HttpRequest request = Objects.requireNonNull(HttpHelper.get("/cli/image/list"))
                .form("name", name);
        HttpResponse response = HttpHelper.execute(request);
        JSONObject json = HttpHelper.getResponseData(response);
        if (json != null) {
            if (json.getInt("code") == 200) {
                Console.log("镜像列表如下：");
                // data is parsed as a JSON array of strings; an empty array prints only the header
                // line.
                final List<String> imageList = JSONUtil.toList(json.getStr("data"), String.class);
                imageList.forEach(Console::log);
            } else {
                Console.error(json.getStr("msg"));
            }
        }
    }

}
