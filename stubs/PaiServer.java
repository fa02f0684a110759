/*
 * pai 服务端的替身（stand-in），不是团队真正的 pai 服务端：真正的服务端构建镜像、操作 Kubernetes 与 Git 托管，这里不重建。
 * 它按 ../shared/server-api.md 所述回答 pai 命令行的每个请求，结果只来自请求内容及它自己记下的数据：
 * 用户来自 stubs/users.json，协议来自 stubs/protocols.json；Git 仓库是数据目录下的裸仓库（JGit），
 * 部署、镜像、上传等记录在数据目录的 state.json 及各子目录中。只监听 127.0.0.1。
 *
 * 在工程根目录启动（hutool 与 JGit 取自构建出的 jar）：
 *   java -cp bin/.pai/wrapper/pai-wrapper.jar stubs/PaiServer.java [端口，默认8086] [数据目录]
 */

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.multipart.MultipartFormData;
import cn.hutool.core.net.multipart.UploadFile;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

public class PaiServer {

    /**
     * 各类工程骨架接受的表单字段（工程类型 -> 字段 -> 说明），param 与 gen/project 共用
     */
    private static final Map<String, Map<String, String>> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("1", fields("suitCode", "套件标识", "subPackage", "子包名", "kind", "工程种类(normal/ibmsprot)", "non-database", "不创建数据库(true/false)"));
        FIELDS.put("2", fields("runMode", "前端运行模式(nginx/node)", "suitCode", "套件标识"));
        FIELDS.put("3", fields("mpName", "工程中文名称", "suitCode", "套件标识"));
        FIELDS.put("4", fields("suitCode", "套件标识", "non-database", "不创建数据库(true/false)"));
        FIELDS.put("5", fields("image", "基础镜像", "suitCode", "套件标识"));
        FIELDS.put("6", fields("skeleton", "协议骨架"));
    }

    private static final String REGISTRY = "registry.pai.local/";
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private static File data;
    private static File usersFile;
    private static JSONArray users;
    private static JSONArray protocols;
    private static JSONObject state;

    /**
     * 当前请求及其 multipart 内容；请求逐个处理（handle 同步）
     */
    private static HttpServerRequest req;
    private static MultipartFormData form;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        data = FileUtil.mkdir(args.length > 1 ? args[1] : FileUtil.getTmpDirPath() + "/pai-server");
        File stubs = new File(System.getProperty("stubs", "stubs"));
        usersFile = new File(data, "users.json");
        users = JSONUtil.parseArray(FileUtil.readUtf8String(usersFile.exists() ? usersFile : new File(stubs, "users.json")));
        protocols = JSONUtil.parseArray(FileUtil.readUtf8String(new File(stubs, "protocols.json")));
        File stateFile = new File(data, "state.json");
        state = stateFile.exists() ? JSONUtil.parseObj(FileUtil.readUtf8String(stateFile)) : JSONUtil.createObj();

        SimpleServer server = new SimpleServer("127.0.0.1", port);
        server.setExecutor(Executors.newCachedThreadPool());
        server.addAction("/", PaiServer::handle);
        server.start();
        System.out.println("pai 服务端替身已启动：http://127.0.0.1:" + port + "  数据目录：" + data.getAbsolutePath());
    }

    private static synchronized void handle(HttpServerRequest request, HttpServerResponse res) throws IOException {
        req = request;
        form = request.isMultipart() ? request.getMultipart() : null;
        String path = request.getPath();
        System.out.println(DateUtil.now() + " " + request.getMethod() + " " + path);
        try {
            if ("/cli/login".equals(path)) {
                login(res);
                return;
            }
            JSONObject user = currentUser();
            if (user == null) {
                res.sendError(401, "未登录或登录已过期");
                return;
            }
            Object reply = route(path, user, res);
            if (reply != null) {
                res.write(reply.toString(), "application/json;charset=UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            res.sendError(500, e.toString());
        }
    }

    /**
     * 返回 null 表示已自行写出响应
     */
    private static Object route(String path, JSONObject user, HttpServerResponse res) throws Exception {
        switch (path) {
            case "/cli/logout":
                SESSIONS.remove(ticket());
                return ok();
            case "/cli/password":
                return password();
            case "/cli/gen/project":
                return genProject(res);
            case "/cli/protocol":
                JSONObject protocol = protocol(p("id"));
                return protocol == null ? fail(404, "协议" + p("id") + "不存在") : ok().set("data", protocol);
            case "/cli/gen/code":
                return genCode(res);
            case "/cli/gen/chart":
                return genChart(res);
            case "/cli/git/project":
                return gitProject(user);
            case "/cli/git/branch":
                section("protected").set(p("name"), JSONUtil.createArray().set("develop"));
                return saved(ok());
            case "/cli/git/releases":
                return releases(user);
            case "/cli/image/list":
                return ok().set("data", section("images").getJSONArray(p("name")) == null
                        ? JSONUtil.createArray() : section("images").getJSONArray(p("name")));
            case "/cli/image/publish":
                return publishImage();
            case "/cli/k8s/deploy":
                return deploy(p("name"), p("namespace"), p("type"), p("url"), p("branch"), p("subModule"), p("profile"), "y".equals(p("restart")));
            case "/cli/k8s/delete":
                return delete();
            case "/cli/k8s/get/pods":
                return ok().set("data", table(true));
            case "/cli/k8s/get/service":
                return ok().set("data", table(false));
            case "/cli/k8s/logs":
                return logs();
            case "/cli/mirco/app/publish":
                return microApp();
            case "/cli/applet/attach":
                return applet();
            case "/cli/protocol/deploy":
                JSONObject prot = protocol(p("id"));
                return prot == null ? fail(404, "协议" + p("id") + "不存在")
                        : deploy(protName(prot), null, "6", null, null, null, null, false);
            case "/cli/form/deploy":
                return store("form/" + p("projCode") + "/" + p("code"));
            case "/cli/widget/deploy":
                return store("widget/" + p("projCode") + "/" + p("terminal") + "/" + p("code"));
            case "/cli/build/deploy":
                return build(false);
            case "/cli/build/image":
                return build(true);
            default:
                String type = CharSequenceUtil.removePrefix(path, "/cli/project/param/");
                if (path.startsWith("/cli/project/param/") && FIELDS.containsKey(type)) {
                    StringBuilder text = new StringBuilder("name\t工程名称");
                    FIELDS.get(type).forEach((k, v) -> text.append('\n').append(k).append('\t').append(v));
                    return ok().set("data", text.append("\ndev\t使用骨架开发分支(y)").toString());
                }
                res.send404("无效的请求");
                return null;
        }
    }

    // ---------------------------------------------------------------- 账号

    private static void login(HttpServerResponse res) {
        JSONObject body = JSONUtil.parseObj(req.getBody());
        JSONObject user = user(body.getStr("username"));
        if (user == null || !user.getStr("password").equals(body.getStr("password"))) {
            res.write(fail(400, "账号或密码错误").toString(), "application/json;charset=UTF-8");
            return;
        }
        String token = IdUtil.fastSimpleUUID();
        SESSIONS.put(token, user.getStr("username"));
        res.setHeader("token", token);
        res.write(ok().set("annex", user.getStr("name")).toString(), "application/json;charset=UTF-8");
    }

    private static String ticket() {
        String token = req.getHeader("Authorization");
        if (CharSequenceUtil.isNotBlank(token)) {
            return token;
        }
        HttpCookie cookie = req.getCookie("JSESSIONID");
        return cookie == null ? null : cookie.getValue();
    }

    private static JSONObject currentUser() {
        String ticket = ticket();
        return ticket == null || !SESSIONS.containsKey(ticket) ? null : user(SESSIONS.get(ticket));
    }

    private static JSONObject user(String username) {
        for (Object item : users) {
            if (((JSONObject) item).getStr("username").equals(username)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONObject password() {
        JSONObject user = user(p("loginName"));
        if (user == null || !user.getStr("password").equals(p("password"))) {
            return JSONUtil.createObj().set("success", false).set("msg", "账号或开发者登录密码不正确");
        }
        user.set("git".equals(p("type")) ? "gitPassword" : "password", p("newPassword"));
        FileUtil.writeUtf8String(users.toStringPretty(), usersFile);
        return JSONUtil.createObj().set("success", true);
    }

    // ---------------------------------------------------------------- 代码

    private static Object genProject(HttpServerResponse res) throws IOException {
        String name = p("name");
        String type = p("type");
        if (CharSequenceUtil.isBlank(name) || !FIELDS.containsKey(type)) {
            return fail(400, "缺少工程名称或工程类型不正确");
        }
        JSONObject values = JSONUtil.createObj().set("type", type);
        FIELDS.get(type).keySet().forEach(k -> values.set(k, p(k)));
        values.set("branch", "y".equals(p("dev")) ? "develop" : "master");
        section("projects").set(name, values);
        save();

        Map<String, String> files = new LinkedHashMap<>();
        files.put(".gitignore", "target/\nnode_modules/\n");
        switch (type) {
            case "2":
                files.put("package.json", packageJson(name, values));
                break;
            case "3":
                files.put("package.json", packageJson(name, values));
                JSONObject page = JSONUtil.createObj().set("path", "pages/index/index").set("navigation-bar-title-text", values.getStr("mpName", name));
                files.put("pages.json", JSONUtil.createObj().set("paiPathPrefix", "/" + name)
                        .set("pages", JSONUtil.createArray().set(page)).toStringPretty());
                break;
            case "5":
                StringBuilder docker = new StringBuilder("FROM ").append(CharSequenceUtil.blankToDefault(values.getStr("image"), "scratch")).append('\n');
                values.forEach((k, v) -> docker.append("LABEL pai.").append(k).append("=\"").append(v).append("\"\n"));
                files.put("Dockerfile", docker.toString());
                break;
            default:
                mavenProject(files, name, values);
        }
        res.setHeader("project-name", name);
        res.write(zip(files), "application/octet-stream");
        return null;
    }

    private static String packageJson(String name, JSONObject values) {
        return JSONUtil.createObj().set("name", name).set("version", "1.0.0").set("private", true)
                .set("pai", values).toStringPretty();
    }

    /**
     * 可由 pai run 运行的 Maven 工程：jar 启动后一直运行，直到被停止
     */
    private static void mavenProject(Map<String, String> files, String name, JSONObject values) {
        String sub = CharSequenceUtil.blankToDefault(values.getStr("subPackage"),
                name.replaceFirst("^(pai|prot)-", "").replaceAll("[^a-z0-9]", ""));
        String pkg = "cn.telvobex.pai." + sub;
        String app = CharSequenceUtil.upperFirst(CharSequenceUtil.toCamelCase(sub.substring(sub.lastIndexOf('.') + 1))) + "Application";
        files.put("pom.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                + "    <modelVersion>4.0.0</modelVersion>\n"
                + "    <groupId>cn.telvobex.pai</groupId>\n"
                + "    <artifactId>" + name + "</artifactId>\n"
                + "    <version>1.0.0</version>\n"
                + "    <properties>\n"
                + "        <maven.compiler.release>17</maven.compiler.release>\n"
                + "        <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n"
                + "    </properties>\n"
                + "    <build>\n"
                + "        <plugins>\n"
                + "            <plugin>\n"
                + "                <artifactId>maven-compiler-plugin</artifactId>\n"
                + "                <version>3.13.0</version>\n"
                + "            </plugin>\n"
                + "            <plugin>\n"
                + "                <artifactId>maven-jar-plugin</artifactId>\n"
                + "                <version>3.4.1</version>\n"
                + "                <configuration>\n"
                + "                    <archive><manifest><mainClass>" + pkg + "." + app + "</mainClass></manifest></archive>\n"
                + "                </configuration>\n"
                + "            </plugin>\n"
                + "        </plugins>\n"
                + "    </build>\n"
                + "</project>\n");
        files.put("src/main/java/" + pkg.replace('.', '/') + "/" + app + ".java", "package " + pkg + ";\n\n"
                + "public class " + app + " {\n\n"
                + "    public static void main(String[] args) throws InterruptedException {\n"
                + "        System.out.println(\"" + name + " 已启动\");\n"
                + "        Thread.currentThread().join();\n"
                + "    }\n"
                + "}\n");
        StringBuilder props = new StringBuilder("pai.name=" + name + "\n");
        values.forEach((k, v) -> props.append("pai.").append(k).append('=').append(v).append('\n'));
        files.put("src/main/resources/application.properties", props.toString());
    }

    private static Object genCode(HttpServerResponse res) throws IOException {
        String table = p("table");
        String sub = p("subPackage");
        if (CharSequenceUtil.isBlank(table) || !table.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return fail(400, "表名不正确");
        }
        int code = CharSequenceUtil.isBlank(p("validCode")) ? 5000 : Integer.parseInt(p("validCode"));
        String cls = CharSequenceUtil.upperFirst(CharSequenceUtil.toCamelCase(table.toLowerCase()));
        String pkg = "cn.telvobex.pai" + (CharSequenceUtil.isBlank(sub) ? "" : "." + sub);
        String dir = "main/java/" + pkg.replace('.', '/') + "/";
        Map<String, String> files = new LinkedHashMap<>();
        files.put(dir + "entity/" + cls + ".java", "package " + pkg + ".entity;\n\n"
                + "/**\n * 表 " + table + "\n */\n"
                + "public class " + cls + " {\n\n"
                + "    private Long id;\n\n"
                + "    public Long getId() {\n        return id;\n    }\n\n"
                + "    public void setId(Long id) {\n        this.id = id;\n    }\n}\n");
        files.put(dir + "constant/" + cls + "Message.java", "package " + pkg + ".constant;\n\n"
                + "public final class " + cls + "Message {\n\n"
                + "    public static final int NOT_FOUND = " + code + ";\n"
                + "    public static final int EXISTS = " + (code + 1) + ";\n\n"
                + "    private " + cls + "Message() {\n    }\n}\n");
        files.put(dir + "service/" + cls + "Service.java", "package " + pkg + ".service;\n\n"
                + "import " + pkg + ".entity." + cls + ";\n\n"
                + "import java.util.Map;\nimport java.util.concurrent.ConcurrentHashMap;\n\n"
                + "public class " + cls + "Service {\n\n"
                + "    private final Map<Long, " + cls + "> store = new ConcurrentHashMap<>();\n\n"
                + "    public " + cls + " get(Long id) {\n        return store.get(id);\n    }\n\n"
                + "    public void save(" + cls + " item) {\n        store.put(item.getId(), item);\n    }\n}\n");
        res.write(zip(files), "application/octet-stream");
        return null;
    }

    private static Object genChart(HttpServerResponse res) throws IOException {
        String name = p("name");
        String id = p("id");
        if (CharSequenceUtil.isBlank(id)) {
            return fail(400, "缺少图表编码");
        }
        Map<String, String> files = new LinkedHashMap<>();
        files.put("index.vue", "<template>\n  <div class=\"pai-chart\" :data-chart=\"chartId\">{{ title }}</div>\n</template>\n\n"
                + "<script>\nexport default {\n  name: '" + name + "',\n"
                + "  data() {\n    return { chartId: '" + id + "', title: '" + name + "' }\n  }\n}\n</script>\n");
        res.write(zip(files), "application/octet-stream");
        return null;
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- Git

    private static File repo(String name) {
        return new File(data, "git/" + name + ".git");
    }

    private static Object gitProject(JSONObject user) throws Exception {
        String name = p("name");
        File repo = repo(name);
        if (!repo.exists()) {
            if (!"push".equals(p("act"))) {
                return fail(404, "工程" + name + "还没有Git仓库，请先推送代码");
            }
            // A missing repository is created as a local bare repository under the data directory,
            // and its file URI is returned in place of a hosted Git remote. The reply's password
            // is the user's stored gitPassword field.
            Git.init().setBare(true).setInitialBranch("master").setDirectory(repo).call().close();
        }
        return ok().set("data", JSONUtil.createObj()
                .set("url", repo.toURI().toString())
                .set("username", user.getStr("username"))
                .set("password", user.getStr("gitPassword"))
                .set("loginName", user.getStr("username"))
                .set("name", user.getStr("name"))
                .set("email", user.getStr("email")));
    }

    private static Object releases(JSONObject user) throws Exception {
        String name = p("name");
        String tag = p("tagName");
        if (!repo(name).exists()) {
            return fail(404, "工程" + name + "还没有Git仓库");
        }
        try (Git git = Git.open(repo(name)); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repository = git.getRepository();
            String branch = CharSequenceUtil.blankToDefault(p("targetBranch"), repository.getBranch());
            ObjectId commit = repository.resolve("refs/heads/" + branch);
            if (commit == null) {
                return fail(404, "分支" + branch + "不存在");
            }
            if (repository.exactRef("refs/tags/" + tag) != null && !"true".equals(p("override"))) {
                return fail(700, "标签" + tag + "已存在");
            }
            String message = CharSequenceUtil.blankToDefault(p("title"), tag)
                    + (CharSequenceUtil.isBlank(p("body")) ? "" : "\n\n" + p("body"));
            git.tag().setName(tag).setObjectId(walk.parseCommit(commit)).setMessage(message)
                    .setTagger(new PersonIdent(user.getStr("name"), user.getStr("email"))).setForceUpdate(true).call();
        }
        return ok();
    }

    /**
     * 工程须由 gen/project 创建过、已有Git仓库或给出了仓库地址；已有仓库时检查分支
     */
    private static String checkProject(String name, String url, String branch) throws Exception {
        if (CharSequenceUtil.isBlank(url) && !section("projects").containsKey(name) && !repo(name).exists()) {
            return "工程" + name + "不存在";
        }
        if (CharSequenceUtil.isNotBlank(branch) && CharSequenceUtil.isBlank(url) && repo(name).exists()) {
            try (Git git = Git.open(repo(name))) {
                if (git.getRepository().resolve("refs/heads/" + branch) == null) {
                    return "拉取代码失败：分支" + branch + "不存在";
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 镜像与部署

    private static Object publishImage() throws Exception {
        String name = p("name");
        String error = checkProject(name, p("url"), p("branch"));
        if (error != null) {
            return fail(500, error);
        }
        String module = p("subModule");
        // No image is built here, unlike the real server, which builds images. Only the reference
        // REGISTRY + image + ":" + tag is recorded, added once per project in state.json. The tag
        // falls back to the branch and then to "latest"; for example, with no tag and branch
        // "dev", the reference is registry.pai.local/<image>:dev.
        String image = CharSequenceUtil.isBlank(module) ? name : module.substring(module.lastIndexOf('/') + 1);
        return saved(ok().set("data", addImage(name, image, CharSequenceUtil.blankToDefault(p("tag"), CharSequenceUtil.blankToDefault(p("branch"), "latest")))));
    }

    private static String addImage(String project, String image, String tag) {
        String ref = REGISTRY + image + ":" + tag;
        JSONArray images = section("images").getJSONArray(project);
        if (images == null) {
            images = JSONUtil.createArray();
            section("images").set(project, images);
        }
        if (!images.contains(ref)) {
            images.add(ref);
        }
        return ref;
    }

    private static Object deploy(String name, String namespace, String type, String url, String branch, String module, String profile, boolean restart) throws Exception {
        String ns = CharSequenceUtil.blankToDefault(namespace, "default");
        JSONObject deployments = namespace(ns);
        JSONObject current = deployments.getJSONObject(name);
        if (restart) {
            if (current == null) {
                return fail(404, "工程" + name + "未部署到命名空间" + ns + "，无法重启");
            }
            current.set("restarts", current.getInt("restarts", 0) + 1);
            log(current.set("pod", pod(name)), "重启 " + name);
            return saved(ok().set("msg", "工程" + name + "已在命名空间" + ns + "重启").set("annex", annex(current, ns)));
        }
        String error = checkProject(name, url, branch);
        if (error != null) {
            return fail(500, "工程" + name + "部署失败").set("annex", JSONUtil.createArray().set(error));
        }
        // Nothing is pulled, built or started on a cluster. The stub only stores a deployment
        // record with a random pod name and fixed log lines. Types 2 and 5 get port 80, and all
        // other types get port 8080.
        current = deployment(type, name, "2".equals(type) || "5".equals(type) ? 80 : 8080);
        log(current, "拉取代码：" + CharSequenceUtil.blankToDefault(url, "工程仓库") + " " + CharSequenceUtil.blankToDefault(branch, "默认分支")
                + (CharSequenceUtil.isBlank(module) ? "" : " 子模块 " + module));
        log(current, "构建完成" + (CharSequenceUtil.isBlank(profile) ? "" : "，profile " + profile));
        log(current, name + " 已启动");
        deployments.set(name, current);
        return saved(ok().set("msg", "工程" + name + "已部署到命名空间" + ns).set("annex", annex(current, ns)));
    }

    private static JSONObject deployment(String type, String name, int port) {
        return JSONUtil.createObj().set("type", type).set("pod", pod(name)).set("started", System.currentTimeMillis())
                .set("port", port).set("restarts", 0).set("logs", JSONUtil.createArray());
    }

    private static JSONObject annex(JSONObject deployment, String ns) {
        return JSONUtil.createObj().set("namespace", ns).set("pod", deployment.getStr("pod")).set("port", deployment.getInt("port"));
    }

    private static void log(JSONObject deployment, String line) {
        deployment.getJSONArray("logs").add(DateUtil.now() + " " + line);
    }

    private static String pod(String name) {
        return name + "-" + RandomUtil.randomString("0123456789abcdef", 9) + "-" + RandomUtil.randomString("bcdfghjklmnpqrstvwxz2456789", 5);
    }

    private static Object delete() {
        String ns = CharSequenceUtil.blankToDefault(p("namespace"), "default");
        if (namespace(ns).remove(p("name")) == null) {
            return fail(404, "命名空间" + ns + "中没有工程" + p("name"));
        }
        return saved(ok().set("msg", "工程" + p("name") + "已从命名空间" + ns + "删除" + ("true".equals(p("clean")) ? "，历史代码已清除" : "")));
    }

    private static String table(boolean pods) {
        // The table is rendered from the recorded deployments rather than from a Kubernetes
        // cluster. READY is always 1/1, STATUS is always Running and TYPE is always ClusterIP.
        StringBuilder text = new StringBuilder(pods ? String.format("%-40s %-7s %-9s %-9s %s", "NAME", "READY", "STATUS", "RESTARTS", "AGE")
                : String.format("%-40s %-10s %-10s %s", "NAME", "TYPE", "PORT(S)", "AGE"));
        new TreeMap<>(namespace(CharSequenceUtil.blankToDefault(p("namespace"), "default"))).forEach((name, value) -> {
            JSONObject d = (JSONObject) value;
            if (CharSequenceUtil.isNotBlank(p("appLabel")) && !name.equals(p("appLabel"))) {
                return;
            }
            long seconds = (System.currentTimeMillis() - d.getLong("started")) / 1000;
            String age = seconds < 60 ? seconds + "s" : seconds < 3600 ? seconds / 60 + "m" : seconds < 86400 ? seconds / 3600 + "h" : seconds / 86400 + "d";
            text.append('\n').append(pods ? String.format("%-40s %-7s %-9s %-9s %s", d.getStr("pod"), "1/1", "Running", d.getStr("restarts"), age)
                    : String.format("%-40s %-10s %-10s %s", name, "ClusterIP", d.getStr("port") + "/TCP", age));
        });
        return text.toString();
    }

    private static Object logs() {
        for (Object value : namespace(CharSequenceUtil.blankToDefault(p("namespace"), "default")).values()) {
            JSONObject d = (JSONObject) value;
            if (d.getStr("pod").equals(p("name"))) {
                return ok().set("data", String.join("\n", d.getJSONArray("logs").toList(String.class)));
            }
        }
        return fail(404, "Pod " + p("name") + "不存在");
    }

    private static Object build(boolean image) {
        JSONObject pai = JSONUtil.parseObj(req.getBody()).getJSONObject("pai");
        List<String> names = new ArrayList<>();
        pai.getJSONArray("builds").forEach(b -> names.add(((JSONObject) b).getStr("name")));
        String header = req.getHeader("name");
        if (CharSequenceUtil.isNotBlank(header)) {
            List<String> wanted = Arrays.asList(header.split(","));
            if (!names.containsAll(wanted)) {
                return fail(404, "描述文件中没有工程" + header);
            }
            names.retainAll(wanted);
        }
        String dist = pai.getStr("dist");
        if (image) {
            return saved(ok().set("data", addImage(dist, dist, CharSequenceUtil.blankToDefault(req.getHeader("tag"), "latest"))));
        }
        String ns = CharSequenceUtil.blankToDefault(pai.getStr("namespace"), "default");
        // The merged build produces no artifact. It only records one deployment named after dist
        // in the namespace, replacing any record already there under that name.
        JSONObject deployment = deployment("build", dist, 80);
        log(deployment, "合并构建：" + String.join(",", names));
        log(deployment, dist + " 已启动");
        namespace(ns).set(dist, deployment);
        return saved(ok().set("msg", "已合并部署" + dist + "到命名空间" + ns).set("data", String.join(",", names)));
    }

    // ---------------------------------------------------------------- 上传

    private static Object microApp() {
        String body = req.getBody();
        Map<String, String> query = HttpUtil.decodeParamMap(req.getQuery(), StandardCharsets.UTF_8);
        JSONObject app = JSONUtil.createObj().set("basePath", query.get("basePath")).set("pages", JSONUtil.parseArray(body));
        FileUtil.writeUtf8String(app.toStringPretty(), new File(data, "microapp/" + query.get("name") + ".json"));
        return ok();
    }

    private static Object applet() {
        String name = p("name");
        JSONObject versions = section("applets").getJSONObject(name);
        if (versions == null) {
            versions = JSONUtil.createObj();
            section("applets").set(name, versions);
        }
        String version = p("version");
        if (CharSequenceUtil.isBlank(version)) {
            int[] last = versions.keySet().stream().map(v -> Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray())
                    .max((a, b) -> Arrays.compare(a, b)).orElse(new int[]{0, 0, 0});
            version = last[0] + "." + last[1] + "." + (last[2] + 1);
        }
        boolean override = "true".equals(p("override"));
        if (versions.containsKey(version) && !override) {
            return fail(601, "版本" + version + "已存在");
        }
        versions.set(version, JSONUtil.createObj().set("type", p("type")).set("namespace", p("namespace"))
                .set("branch", p("branch")).set("project", p("project")).set("time", DateUtil.now()));
        JSONObject reply = ok().set("data", name + " " + version);
        return saved(override ? reply.set("success", true) : reply);
    }

    private static Object store(String folder) throws IOException {
        UploadFile[] files = form == null ? null : form.getFiles("file");
        if (files == null || files.length == 0) {
            return fail(400, "没有上传文件");
        }
        File dir = new File(data, folder);
        for (UploadFile file : files) {
            // 表单源码以 <web|app>-<uuid>-<名称>.js 的临时副本上传，存为 <web|app>/<名称>.js
            file.write(new File(dir, file.getFileName().replaceFirst("^(web|app)-[0-9a-f]{32}-", "$1/")));
        }
        return ok();
    }

    // ---------------------------------------------------------------- 工具

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String p(String name) {
        return form != null ? form.getParam(name) : req.getParam(name);
    }

    private static JSONObject protocol(String id) {
        for (Object item : protocols) {
            if (((JSONObject) item).getStr("id").equals(id)) {
                JSONObject p = (JSONObject) item;
                return JSONUtil.createObj().set("projectName", p.getStr("projectName")).set("skeleton", p.getStr("skeleton"));
            }
        }
        return null;
    }

    private static String protName(JSONObject protocol) {
        String name = protocol.getStr("projectName");
        return name.startsWith("prot-") ? name : "prot-" + name;
    }

    private static JSONObject section(String key) {
        if (state.getJSONObject(key) == null) {
            state.set(key, JSONUtil.createObj());
        }
        return state.getJSONObject(key);
    }

    private static JSONObject namespace(String ns) {
        JSONObject deployments = section("deployments");
        if (deployments.getJSONObject(ns) == null) {
            deployments.set(ns, JSONUtil.createObj());
        }
        return deployments.getJSONObject(ns);
    }

    private static void save() {
        FileUtil.writeUtf8String(state.toStringPretty(), new File(data, "state.json"));
    }

    private static JSONObject saved(JSONObject reply) {
        save();
        return reply;
    }

    private static JSONObject ok() {
        return JSONUtil.createObj().set("code", 200);
    }

    private static JSONObject fail(int code, String msg) {
        return JSONUtil.createObj().set("code", code).set("msg", msg);
    }
}
