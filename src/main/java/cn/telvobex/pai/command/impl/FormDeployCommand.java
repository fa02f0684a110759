/*
 * Deploys a form's web and/or app script to the server as one multipart upload. execute finds the
 * form folder: static/form/<name> under the work directory, or <directory>/<name> when -D is
 * given. It checks meta.json through checkMetaData, copies each selected <type>/<name>.js to a
 * temp file, and posts meta.json plus those copies to /cli/form/deploy. currType picks the types:
 * "all" sends both, "web" or "app" only that one, and subclasses pass their own. The temp copies
 * are deleted afterwards, while meta.json is kept.
 */
package cn.telvobex.pai.command.impl;

import cn.telvobex.pai.command.BaseCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.HttpHelper;
import cn.telvobex.pai.util.Mode;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.MultiFileResource;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;

@Cmd(name = "deploy", desc = "发布表单(WEB+APP)", parent = FormCommand.class, order = 1, mode = Mode.NONE)
public class FormDeployCommand extends BaseCommand {

    /**
     * The order here is the order in which type scripts are checked and appended after meta.json
     * in the upload list.
     */
    private static final String[] FORM_TYPE = {"web", "app"};
    private static final String META_JSON = "meta.json";
    private static final String INFO = "info";
    /**
     * Passed as currType to select every FORM_TYPE entry; it is also sent unchanged as the type
     * form field.
     */
    private static final String ALL = "all";

    public FormDeployCommand() {
        withHelpOption().addOption("n", "name", true, "表单名称");
        withHelpOption().addOption("p", "projCode", true, "工程名称");
        withHelpOption().addOption("D", "directory", true, "表单存放目录");
    }

    /**
     * Returns the info object of meta.json when info.desc is non-blank; otherwise it prints the
     * reason and returns null. A read or parse error leaves metaJson null, so it is reported as a
     * format error rather than thrown.
     */
    public static JSONObject checkMetaData(File file) {
        JSONObject metaJson = null;
        try {
            metaJson = JSONUtil.parseObj(FileUtil.readUtf8String(FileUtil.file(file, META_JSON)));
        } catch (Exception e) {
        }
        if (metaJson == null) {
            Console.error("meta.json格式不正确");
            return null;
        }
        if (metaJson.isNull(INFO)) {
            Console.error("没有info信息");
            return null;
        }
        JSONObject info = metaJson.getJSONObject(INFO);
        String desc = info.getStr("desc");
        if (CharSequenceUtil.isBlank(desc)) {
            Console.error("info.desc 必填");
            return null;
        }
        return info;
    }

    /**
     * Removes each listed file except the one named meta.json, so the form's metadata stays while
     * the generated type copies go; it is called on the missing-source exit and in the upload's
     * finally block.
     */
    private static void deleteTempFile(List<File> uploadFiles) {
        uploadFiles.forEach(file -> {
            if (!META_JSON.equals(file.getName())) {
                FileUtil.del(file);
            }
        });
    }

    @Override
    public String example() {
        String pai = CliUtil.getPaiName();
        String name = this.name();
        return CharSequenceUtil.format(" {} {} -n form_test_a -p pai-demo-ui -d directory", pai, name);
    }

    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        this.execute(commandLine, ALL);
    }

    /**
     * currType is "all" or one FORM_TYPE entry. A missing name, form folder or meta.json, or
     * invalid metadata, prints an error and returns before anything is copied or sent.
     */
    protected void execute(CommandLine commandLine, String currType) {
        String workPath = CliUtil.getWorkDirPath();
        String name = commandLine.getOptionValue("name");
        String directory = commandLine.getOptionValue("directory");
        String projCode = commandLine.getOptionValue("projCode");
        if (CharSequenceUtil.isBlank(name)) {
            Console.error("缺少参数： -n 表单名称");
            return;
        }
        // 主目录 > static > form > code
        File formPath = FileUtil.file(workPath, CharSequenceUtil.format("static/{}/{}", "form", name));
        if (CharSequenceUtil.isNotBlank(directory)) {
            // -D replaces the whole base path, e.g. -D /tmp/forms -n a gives /tmp/forms/a instead
            // of <work>/static/form/a.
            formPath = FileUtil.file(directory, name);
        }
        if (!formPath.exists() || !formPath.isDirectory()) {
            Console.error("未找到该表单，查找表单目录：".concat(formPath.getAbsolutePath()));
            return;
        }
        // Without -p the project code is the work directory's last path segment, e.g.
        // /home/u/pai-demo-ui gives pai-demo-ui.
        projCode = CharSequenceUtil.emptyToDefault(projCode, FileUtil.getName(workPath));
        File metaJsonFile = FileUtil.file(formPath, META_JSON);
        if (!metaJsonFile.exists() || !metaJsonFile.isFile()) {
            Console.error("meta.json不存在");
            return;
        }
        // meta.json goes first, then one temp copy per selected type; the same list is the upload
        // payload and the cleanup list.
        List<File> uploadFiles = new ArrayList<>();
        JSONObject info = checkMetaData(formPath);
        if (info == null) return;
        uploadFiles.add(metaJsonFile);

        for (String type : FORM_TYPE) {
            // With "web" only web/<name>.js must exist; with "all" both web and app scripts must
            // exist or the deploy stops.
            if (type.equals(currType) || currType.equals(ALL)) {
                File sourceFile = FileUtil.file(formPath, type, name.concat(".js"));
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    // 源码不存在
                    Console.error("路径:".concat(sourceFile.getAbsolutePath()));
                    Console.error(CharSequenceUtil.format("{}表单{}不存在", type, sourceFile.getName()));
                    // Removes copies already made for earlier types, e.g. the web copy when the
                    // app script turns out to be missing.
                    deleteTempFile(uploadFiles);
                    return;
                }
                // 构建临时文件
                File tempFile = FileUtil.file(formPath, type, type.concat("-").concat(IdUtil.fastSimpleUUID()).concat("-").concat(name).concat(".js"));
                FileUtil.copy(sourceFile, tempFile, true);
                uploadFiles.add(tempFile);
            }
        }
        // 设置文件上传
        HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/form/deploy"));
        request.contentType("multipart/form-data");
        // Every file goes under the single "file" field, and type carries currType as given, so
        // "all" is sent literally.
        request.form("code", name).form("type", currType).form("projCode", projCode)
                .form("file", new MultiFileResource(uploadFiles));
        try {
            HttpResponse response = request.execute();
            String result = response.body();
            // Success needs both a 2xx status and a body code of 200; a body without code counts
            // as 500 and its msg is printed.
            if (response.isOk()) {
                JSONObject object = JSONUtil.parseObj(result);
                int code = object.getInt("code", 500);
                if (code == 200) {
                    // For "all" the type prefix is empty, so the message shows only the form name.
                    Console.log(CharSequenceUtil.format("{}表单{}发布成功", currType.equals(ALL) ? "" : currType, name));
                } else {
                    Console.error(CharSequenceUtil.format("表单发布失败，错误描述{}", object.getStr("msg")));
                }
            } else {
                CliUtil.error(response);
            }
        } catch (Exception e) {
            Console.error("发布失败");
            CliUtil.debug(e);
        } finally {
            // Runs after success, error response or exception, deleting the temp copies and
            // keeping meta.json.
            deleteTempFile(uploadFiles);
        }
    }
}
