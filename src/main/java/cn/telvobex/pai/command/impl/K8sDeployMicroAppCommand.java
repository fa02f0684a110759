/*
 * Publishes a micro-app from a pages.json description in the working directory. The file is
 * searched for in three places, and block and line comments are stripped from its text. Each
 * page's keys are converted to camelCase, and the resulting array is posted as the request body to
 * /cli/mirco/app/publish. The directory name and paiPathPrefix go in the query string. Success is
 * reported only when the reply is a 2xx status and its JSON code is 200.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "microapp", desc = "发布微应用"
        , parent = K8sDeployCommand.class, order = 7)
public class K8sDeployMicroAppCommand extends BaseCommand {

    public K8sDeployMicroAppCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        String workPath = CliUtil.getWorkDirPath();
        // The paths are tried in this order, and the first one that exists as a regular file wins.
        String[] pagesPath = new String[]{"pages.json", "src/pages.json", "static/pages.json"};
        File file = null;
        for (String path : pagesPath) {
            file = FileUtil.file(workPath, path);
            if (file.exists() && file.isFile()) {
                break;
            }
            // Resetting to null on each miss means a null file after the loop signals that no
            // candidate was found.
            file = null;
        }
        if (null == file) {
            Console.error("未找到微应用描述文件，请确认是否已切换至工程根目录");
            return;
        }
        String jsonStr = FileUtil.readUtf8String(file);
        jsonStr = jsonStr.replaceAll("/\\*{1,2}[\\s\\S]*?\\*/", ""); // 移除/* */注释
        jsonStr = jsonStr.replaceAll("(\"(?:\\\\.|[^\"\\\\])*\")|//[^\\n]*", "$1"); // 移除//注释，字符串中的//保留

        JSONObject object = JSONUtil.parseObj(jsonStr);
        JSONArray pages = object.getJSONArray("pages");
        if (null != pages && !pages.isEmpty()) {
            JSONArray params = new JSONArray();
            pages.forEach(o -> {
                // Every page element is cast to JSONObject, so a non-object entry in the array
                // throws ClassCastException.
                JSONObject obj = (JSONObject) o;
                JSONObject param = new JSONObject();
                obj.keySet().forEach(k -> {
                    // Dashes become underscores before camel-casing, so a key "page-path" is sent
                    // as "pagePath"; every value is sent as its string form.
                    param.set(CharSequenceUtil.toCamelCase(CharSequenceUtil.replace(k, "-", "_")), obj.getStr(k));
                });
                params.add(param);
            });
            // The app name is the last path segment of the working directory.
            String name = FileUtil.getName(workPath);
            String url = "/cli/mirco/app/publish?name=" + name
                    + "&basePath=" + URLUtil.encode(object.getStr("paiPathPrefix", ""));
            HttpRequest request = HttpHelper.post(url);
            Objects.requireNonNull(request).body(params.toString());
            // The request is sent through HttpRequest.execute directly rather than through
            // HttpHelper.execute as the other commands do.
            HttpResponse response = request.execute();
            if (null != response && response.isOk()) {
                String result = response.body();
                JSONObject resp = JSONUtil.parseObj(result);
                int code = resp.getInt("code");
                if (code == 200) {
                    Console.log("微应用发布成功");
                } else {
                    Console.error(CharSequenceUtil.format("微应用发布失败，错误描述{}", resp.getStr("msg")));
                }
            } else if (null != response) {
                // A null response falls through both branches, so no failure message is printed.
                CliUtil.error(response, "微应用发布失败");
            }
        } else {
            Console.error("未找到微应用描述");
        }
    }

    @Override
    protected String example() {
        String pai = CliUtil.getPaiName();
        String name = name();
        return CharSequenceUtil.format(" {} {}  #根据当前目录的pages.json发布", pai, name);
    }
}
