/*
 * Serves as the deploy command group, printing usage when run directly, and supplies the shared
 * steps its app and web subcommands call in order. checkMetaData extracts and validates the info
 * object. checkFile and checkFields turn info fields into required files and append them to the
 * caller's upload list. post sends the multipart form to /cli/widget/deploy and reports the JSON
 * result from the server.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

/**
 * 发布自定义小组件
 *
 */
@Cmd(name = "deploy", desc = "发布小组件", parent = WidgetCommand.class, order = 3, mode = Mode.NONE)
public class WidgetDeployCommand extends BaseCommand {

    public WidgetDeployCommand() {
        withHelpOption();
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        usage();
    }

    /**
     * Prints every collected problem at once as a single list, so one run shows all missing fields
     * and files. On success the caller's files list has already been extended in place.
     */
    protected boolean checkFile(File file, List<File> files, String name,  String[] checkFields, JSONObject info){
        List<String> errMsg = checkFields(files, file, info, name, checkFields);
        if (CollUtil.isNotEmpty(errMsg)) {
            Console.error(errMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * Each field is checked on its own and errors accumulate; files gains only the fields whose
     * file exists. Field type resolves to <value>.out, field name ignores info and uses <name>.js,
     * and any other field uses its info value as a path under file. For example, fields {type,
     * icon} with type=bar and no icon check bar.out and add the error info.icon必填.
     */
    protected List<String> checkFields(List<File> files, File file, JSONObject info, String name, String[] fields){
        List<String> errMsg = new LinkedList<>();
        for (String field : fields){
            String val = info.getStr(field);
            if("type".equals(field)){
                // 缺失的 type 交由下方的必填校验处理
                val = CharSequenceUtil.isBlank(val) ? val : val.concat(".out");
            }else if("name".equals(field)){
                val = name.concat(".js");
            }
            if (CharSequenceUtil.isBlank(val)) {
                errMsg.add(CharSequenceUtil.format("info.{}必填", field));
            } else {
                // isFile also rejects a directory that has the expected name.
                File f = FileUtil.file(file, val);
                if (f.exists() && f.isFile()) {
                    files.add(f);
                } else {
                    errMsg.add(CharSequenceUtil.format("{} 文件不存在", val));
                }
            }
        }
        return errMsg;
    }

    /**
     * Returns info only when metaJson parsed, has a non-null info entry and has a non-blank
     * info.desc. Otherwise it prints the first failing reason and returns null, which callers
     * treat as a stop.
     */
    protected JSONObject checkMetaData(JSONObject metaJson) {
        if (metaJson == null) {
            Console.error("meta.json格式不正确");
            return null;
        }

        if (metaJson.isNull("info")) {
            Console.error("没有info信息");
            return null;
        }
        JSONObject info = metaJson.getJSONObject("info");
        String desc = info.getStr("desc");
        if (CharSequenceUtil.isBlank(desc)) {
            Console.error("info.desc 必填");
            return null;
        }
        return info;
    }

    protected void post(Map<String, Object> formMap, String name) {
        try {
            // requireNonNull turns a null request from HttpHelper into a NullPointerException,
            // which the catch below reports as a generic failure.
            HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/widget/deploy"));
            request.contentType("multipart/form-data");
            request.form(formMap);
            // The request is executed directly, so connection errors surface as exceptions and are
            // handled by the catch below.
            HttpResponse response = request.execute();
            String result = response.body();
            // Success needs both an HTTP 2xx status and a JSON code of 200 in the body. A 2xx with
            // another code prints the body's msg. A non-JSON body or a missing code throws, and
            // the catch below handles it.
            if (response.isOk()) {
                JSONObject object = JSONUtil.parseObj(result);
                int code = object.getInt("code");
                if (code == 200) {
                    Console.log(CharSequenceUtil.format("小组件{}已上传", name));
                } else {
                    Console.error(CharSequenceUtil.format("小组件发布失败，错误描述{}",object.getStr("msg")));
                }
            } else {
                CliUtil.error(response);
            }
        } catch (Exception e) {
            Console.error("发布失败");
            CliUtil.debug(e);
        }
    }
}
