/*
 * Static helpers for the command line tool: console output gated by debug mode, error reporting
 * for server responses, prompts for user input, locating the tool's home directory, and fetching
 * Maven and Tangram into that home when they are absent. Debug mode is on when the dev system
 * property is "true" or when callers set isDebug, and many methods read these two switches. Tool
 * installs follow one path: detectMavenHome or detectTangram reads an optional URL override
 * through loadProperties, then calls downloadAndUnzip, which uses download. Maven builds run
 * through Maven Invoker, Git checks and pulls use JGit, and server calls go through HttpHelper.
 */
package cn.telvobex.pai.util;

import cn.telvobex.pai.PaiCliMain;
import cn.hutool.core.date.BetweenFormatter;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.apache.maven.shared.invoker.PrintStreamLogger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * All members are static, and isDebug is the only mutable field shared between callers.
 */
public class CliUtil {
    /**
     * 兼容Maven版本的参数常量
     */
    private static final String PARAM_ENCODING = " -Dfile.encoding=";
    /**
     * 多模块项目目录参数
     */
    private static final String PARAM_MODULE_DIR = " -Dmaven.multiModuleProjectDirectory=";
    /**
     * 默认 Tangram 下载地址
     */
    private static final String TANGRAM_DISTRIBUTION_URL =
            "https://downloads.example/pai/tangram/tangram.zip";
    /**
     * 默认的 Maven 下载地址
     */
    private static final String MAVEN_DISTRIBUTION_URL =
            " https://downloads.example/pai/mvn/apache-maven/3.6.0/apache-maven-3.6.0-bin.zip";

    /**
     * Set by callers; when true it enables debug output, shows full Maven output, and keeps
     * Invoker's default logging in mavenOperate.
     */
    public static boolean isDebug = false;

    /**
     * 获取 pai 名称，未设置 pai-name 时默认为 pai
     *
     * @return String
     */
    public static String getPaiName() {
        return System.getProperty("pai-name", "pai");
    }

    public static boolean isDev() {
        // The comparison ignores case, and an absent property or any value other than "true"
        // counts as false.
        return "true".equalsIgnoreCase(System.getProperty("dev", "false"));
    }

    public static void debug(String message) {
        // Outside dev or debug mode nothing is printed; inside it the message goes to stderr after
        // a blank line.
        if (isDev() || isDebug) {
            Console.log();
            Console.error("message -> {} ", message);
        }
    }

    public static void debug(Runnable runnable) {
        // A null runnable is skipped even in debug mode; the runnable runs on the calling thread.
        boolean runIt = (isDev() || isDebug) && runnable != null;
        if (runIt) {
            runnable.run();
        }
    }

    public static void debug(Exception e) {
        // With no message, error only prints the stack trace, and only in dev or debug mode, so
        // nothing shows otherwise.
        error(e, null);
    }

    public static void debug(String debugMessage, String nonDebugMessage) {
        // Unlike debug(String), one of the two messages always prints: the detailed one in dev or
        // debug mode, the short one otherwise.
        if (isDev() || isDebug) {
            Console.log();
            Console.error("message -> {} ", debugMessage);
        } else
            Console.error("message -> {} ", nonDebugMessage);
    }

    public static void error(HttpResponse response) {
        error(response, null);
    }

    public static void error(HttpResponse response, String message) {
        // A null response throws NullPointerException before anything is printed.
        int status = Objects.requireNonNull(response).getStatus();
        Console.log();
        switch (status) {
            case 400:
            case 302:
                Console.error("请求参数不正确:Bad Request");
                break;
            case 401:
                // A 401 prints nothing here and hands over to CmdUtil.retryForAuthTimeout.
                CmdUtil.retryForAuthTimeout();
                break;
            case 404:
                Console.error("无效的请求");
                break;
            case 500:
                // The raw server body is shown only in debug mode, because it may be long or
                // technical.
                if (isDev() || isDebug) {
                    Console.error(response.body());
                } else {
                    Console.error("服务端发生内部错误, 输入 --debug 查看更多信息");
                }
                break;
            default:
                // For any other status the body must be a JSON object carrying msg; for example
                // message "Upload failed" with msg "quota" prints "Upload failed, quota".
                JSONObject obj = JSONUtil.parseObj(response.body());
                if (CharSequenceUtil.isBlank(message))
                    Console.error(obj.getStr("msg"));
                else
                    Console.error(message + ", " + obj.getStr("msg"));

                break;
        }
        // A trailing blank line frames the error output, matching the one printed before the
        // switch.
        Console.log();
    }

    public static void printAnnex(JSONObject json) {
        // The code is read as a string, so numeric 200 and "200" both count as success and print
        // nothing. An annex array prints one line per element, an object prints key:value per
        // entry, and other types are ignored.
        if (null != json && !"200".equals(json.getStr("code"))) {
            Object annex = json.get("annex");
            if (annex instanceof JSONArray array) {
                for (Object item : array) {
                    Console.log(item.toString());
                }
            } else if (annex instanceof JSONObject object) {
                for (Map.Entry<String, Object> item : object.entrySet()) {
                    Console.log("{}:{}", item.getKey(), item.getValue()
                    );
                }
            }
        }
    }

    public static String inputValue(String message, boolean isPassword) {
        ThreadUtil.sleep(100L);
        java.io.Console console = System.console();
        // System.console() is null when input or output is not an interactive terminal. The
        // Scanner fallback then reads a plain line, so a password is echoed.
        if (console != null){
            if(isPassword){
                return new String(console.readPassword(message));
            }
            return console.readLine(message);
        }
        Scanner sc = new Scanner(System.in);
        System.out.print(message);
        if (sc.hasNextLine()) {
            return sc.nextLine();
        }
        // Returns the empty string when standard input has no more lines.
        return "";
    }

    public static String inputValue(String message) {
        return inputValue(message, false);
    }


    public static void error(Exception e, String message) {
        // A non-blank message is printed in every mode; the exception and its stack trace appear
        // only in dev or debug mode.
        if (CharSequenceUtil.isNotBlank(message))
            Console.error("error -> {} ", message);
        if (isDev() || isDebug) {
            Console.error(e, "Exception -> {} ", e.getMessage());
        }
    }

    /**
     * @return true : is windows
     */
    public static boolean isWindows() {
        // Lowercasing makes the match case-insensitive, so any os.name containing "windows"
        // counts.
        return (System.getProperty("os.name")).toLowerCase().contains("windows");
    }

    public static boolean isOctetStream(HttpResponse response) {
        if (response == null)
            return false;
        String contentType = response.header("Content-Type");
        // A substring match, so a header such as "application/octet-stream; charset=x" also
        // counts; a missing header gives false.
        return CharSequenceUtil.isNotBlank(contentType) && contentType.contains("application/octet-stream");
    }

    /**
     * 获取项目所在路径
     *
     * @return String;
     */
    public static String getWorkDirPath() {
        // This is the JVM's working directory, so it depends on where the tool was started.
        return System.getProperty("user.dir");
    }

    public static File getJarFile(String workPath) {
        File target = FileUtil.file(workPath, "target");
        String projectName = FileUtil.getName(workPath);
        // The jar must sit in workPath/target and start with the directory's own name, e.g.
        // /w/demo matches target/demo-1.0.jar. listFiles returns null when target is missing,
        // giving null; among several matches the first in listing order wins.
        File[] jars = target.listFiles((dir, name) -> name.startsWith(projectName) && name.endsWith(".jar"));
        return null == jars || jars.length < 1 ? null : jars[0];
    }

    public static boolean validAuthentication(String repository, String username, String password) {
        try {
            // ls-remote only tests reachability and credentials; its result is discarded, and any
            // GitAPIException yields false.
            Git.lsRemoteRepository()
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(
                            username,
                            password
                    ))
                    .setRemote(repository)
                    .call();
        } catch (GitAPIException e) {
            Console.error("抱歉~ 无法访问Git仓库，请确认地址、账号及密码是否都正确");
            return false;
        }
        return true;
    }


    public static JSONObject getRemoteGitInfo(String name, String act) {
        // requireNonNull throws if HttpHelper.get returns null instead of a request.
        HttpRequest request = Objects.requireNonNull(HttpHelper.get("/cli/git/project"))
                .form("name", name)
                .form("act", act);
        HttpResponse response = HttpHelper.execute(request);
        // A null response from HttpHelper.execute returns null without printing anything here.
        if (null != response) {
            if (!response.isOk()) {
                error(response);
                return null;
            }

            JSONObject json = JSONUtil.parseObj(response.body());
            // Both the HTTP status and the body's code field must signal success before the data
            // object is returned.
            if (json.getInt("code") != 200) {
                Console.error(json.getStr("msg"));
                return null;
            }

            return json.getJSONObject("data");
        }
        return null;
    }


    public static boolean addGitBranch(String name) {
        HttpRequest request = Objects.requireNonNull(HttpHelper.post("/cli/git/branch"))
                .form("name", name);
        // try-with-resources closes the response; a null resource is allowed and simply not
        // closed.
        try (HttpResponse response = HttpHelper.execute(request)) {
            if (null == response) {
                return false;
            }
            if (!response.isOk())
                return false;

            JSONObject json = JSONUtil.parseObj(response.body());
            // A missing code defaults to 500 and so counts as failure.
            return json.getInt("code", 500) == 200;
        }
    }


    public static String getPaiHome() {
        // The code source location is the jar file or the classes directory, URL-decoded so
        // escaped characters such as %20 become literal.
        String path = URLUtil.getDecodedPath(CliUtil.class.getProtectionDomain().getCodeSource().getLocation());

        // 采用jar包方式执行
        if (path.contains("jar")) {
            // 去除扩展名
            path = path.substring(0, path.lastIndexOf("."));
            // 去除文件名
            path = path.substring(0, path.lastIndexOf("/"));
        }
        // 处理本地环境
        path = path.replace("/target/classes/", "").replace("/.pai/wrapper", "");
        // For example /opt/pai/pai-cli.jar loses its extension and file name to become /opt/pai,
        // and /w/pai/target/classes/ becomes /w/pai; the result is then made absolute.
        return FileUtil.file(path).getAbsolutePath();
    }

    /**
     * Load properties Util Pai-Wrapper exec
     *
     * @param propFile properties file
     * @return {@link java.util.Properties}
     */
    public static Properties loadProperties(File propFile) {
        Properties prop = new Properties();
        // A missing file or a read error yields empty Properties, so callers fall back to their
        // defaults. The error is printed only when isDebug is set, not in dev mode.
        if (propFile.exists())
            try (Reader reader = FileUtil.getUtf8Reader(propFile)) {
                prop.load(reader);
            } catch (IOException e) {
                if (isDebug)
                    Console.error(e);
            }
        return prop;
    }

    /**
     * 检查有没有下载成功
     *
     * @return File maven 目录
     */
    private static File findMavenHome(File parent) {
        // A directory that contains bin counts as a Maven home.
        if (parent.isDirectory() && FileUtil.exist(parent.getAbsolutePath(), "bin"))
            return parent;
        // Otherwise the search descends into the first subdirectory in listing order and returns
        // whatever that branch finds. For example, maven/apache-maven-3.6.0/bin is found one level
        // below the unzip target.
        for (File file : FileUtil.ls(parent.getAbsolutePath())) {
            if (file.isDirectory())
                return findMavenHome(file);
        }
        return null;
    }

    /**
     * 1. 尝试从 环境变量 MAVEN_HOME 获取
     * 2. MAVEN_HOME 未配置尝试本地查找maven工具所在目录
     * 3. 本地也找不到，开始下载。
     *
     * @return Maven 所在路径
     */
    private static String detectMavenHome() {
        // MAVEN_HOME takes priority and is returned as-is, without checking its contents.
        String mavenPath = System.getenv("MAVEN_HOME");
        if (CharSequenceUtil.isEmpty(mavenPath)) {
            String paiHome = getPaiHome();
            // The directory is created so findMavenHome can list it even before any download.
            File mavenHome = FileUtil.file(paiHome, "maven");
            if (!mavenHome.exists())
                mavenHome.mkdirs();
            File temp = findMavenHome(mavenHome);
            // 本地未找到，开始下载
            if (temp == null) {
                Console.log("未发现环境变量 MAVEN_HOME，准备下载安装Maven");
                // distributionUrl in the wrapper properties overrides the built-in download
                // address.
                File propFile = FileUtil.file(paiHome, ".pai/wrapper/pai-wrapper.properties");
                Properties prop = loadProperties(propFile);
                String distributionUrl = prop.getProperty("distributionUrl", MAVEN_DISTRIBUTION_URL);
                File dest = FileUtil.file(paiHome, "maven.zip");
                debug("正在下载Maven : " + distributionUrl,
                        "正在下载Maven... ");
                downloadAndUnzip(distributionUrl, dest, mavenHome);
                // The search is repeated after unzipping; if it still fails, "" is returned, which
                // mavenOperate reports as Maven not found.
                temp = findMavenHome(mavenHome);
            }
            mavenPath = null == temp ? "" : temp.getAbsolutePath();
        }
        return mavenPath;
    }


    /**
     * 执行 Maven 命令
     *
     * @param pom       pom file
     * @param mavenOpts Maven 参数
     * @param goals     Maven命令 如 clean/lifecycle
     */
    public static boolean mavenOperate(File pom, String mavenOpts, String... goals) {
        // Resolving the Maven home may trigger a download, so the first build can be slow.
        String mavenPath = detectMavenHome();
        if (CharSequenceUtil.isEmpty(mavenPath)) {
            Console.error("找不到Maven工具，请检查环境变更 MAVEN_HOME 是否配置正确");
            return false;
        }
        Console.log("检测到 MAVEN_HOME -> {}", mavenPath);

        InvocationRequest request = new DefaultInvocationRequest();
        request.setPomFile(pom);
        // Goals run in the order given.
        request.setGoals(Arrays.asList(goals));
        // 源码编码采用系统默认编码
        if (CharSequenceUtil.isEmpty(mavenOpts)) {
            mavenOpts = "";
        }
        // The encoding is added unless the caller already supplied one; for example, null options
        // on a UTF-8 system become " -Dfile.encoding=UTF-8".
        if (!mavenOpts.contains(PARAM_ENCODING)) {
            mavenOpts += PARAM_ENCODING + CharsetUtil.systemCharsetName();
        }
        // For example, pom /p/app/pom.xml adds -Dmaven.multiModuleProjectDirectory=/p/app; this
        // happens only when the pom is an existing file.
        if (!mavenOpts.contains(PARAM_MODULE_DIR) && null != pom && pom.isFile()) {
            // 路径可能含空格，作为单独的命令行参数传入，不拼进按空格拆分的 MAVEN_OPTS
            request.addArg(PARAM_MODULE_DIR.trim() + pom.getParent());
        }
        request.setMavenOpts(mavenOpts);
        // Makes Maven check remote repositories for updated snapshot dependencies.
        request.setUpdateSnapshots(true);

        Invoker invoker = new DefaultInvoker();
        // mvn 命令所在路径
        invoker.setMavenHome(new File(mavenPath));
        // Outside debug mode, and unless a goal is exactly "test", Maven's standard output is
        // dropped, its error lines are prefixed with "error:", and the invoker's own logger writes
        // to stderr at level 1.
        if (!isDebug && !request.getGoals().contains("test")) {
            invoker.setLogger(new PrintStreamLogger(System.err, 1));
            invoker.setOutputHandler(s -> {
            });
            invoker.setErrorHandler(s -> Console.log("error:{}", s));
        }
        try {
            Console.log("正在执行Maven构建....");
            if (isDebug) {
                Console.log("执行命令：" + "mvn " + ArrayUtil.join(request.getGoals().toArray(new String[0]), " ") +
                        " " + request.getMavenOpts());
            }
            InvocationResult result = invoker.execute(request);
            // A non-zero exit returns false; the hint is printed only outside debug mode, since
            // debug mode already shows Maven's output.
            if (result.getExitCode() != 0) {
                if (!isDebug) {
                    Console.error("Maven构建失败, 异常退出。 输入 --debug 查看更多信息");
                }
                return false;
            }
            return true;
        } catch (MavenInvocationException e) {
            // The exception is reported and control falls through to return false; the finally
            // block prints completion on every path.
            Console.error(e, "Maven构建失败，错误描述：{}", e.getMessage());
        } finally {
            Console.log("Maven执行完毕。");
        }
        return false;
    }

    /**
     * 预处理项目名称
     * 规范服务 pai-xx ，前端项目 pai-xx-ui
     *
     * @param name 项目名称
     * @param type 项目类型
     * @return String
     */
    public static String fixProjectName(String name, String type) {
        // Null or empty names come back unchanged. ("order","service") gives "pai-order",
        // ("shop","front") gives "pai-shop-ui", "pai-shop-ui" as front stays as it is, and other
        // types are untouched.
        if (CharSequenceUtil.isEmpty(name))
            return name;
        // 微服务
        if ("service".equals(type) || "data".equals(type)) {
            name = name.startsWith("pai-") ? name : ("pai-" + name);
        }
        // 前端项目
        if ("front".equals(type)) {
            name = name.startsWith("pai-") ? name : ("pai-" + name);
            if (!name.endsWith("-ui"))
                name = name + "-ui";
        }
        return name;
    }

    /**
     * 获取程序执行目录
     *
     * @return String
     */
    public static String getRunningPath() {
        // Unlike getPaiHome, returns the decoded code source path itself, including a jar file
        // name, made absolute.
        String path = null;
        ProtectionDomain pd = PaiCliMain.class.getProtectionDomain();
        URL url = pd.getCodeSource().getLocation();
        try {
            path = URLDecoder.decode(url.getPath(), "UTF-8");
            path = FileUtil.file(path).getAbsolutePath();
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        return path;
    }

    public static int console(Process process) throws Exception {
        // Passing null makes the two-argument version decode output with the default charset.
        return console(process, null);
    }

    public static int console(Process process, Charset cs) throws Exception {
        // Only standard output is echoed, line by line, until the stream ends; then the method
        // waits for the process and returns its exit code. The finally block destroys the process
        // on every path, including exceptions.
        try (InputStream inputStream = process.getInputStream()) {
            // A null charset falls back to CharsetUtil.defaultCharset().
            try (InputStreamReader isr = new InputStreamReader(inputStream, ObjectUtil.defaultIfNull(cs, CharsetUtil.defaultCharset()));
                 BufferedReader br = new BufferedReader(isr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }
                process.waitFor();
                return process.exitValue();
            }
        } finally {
            RuntimeUtil.destroy(process);
        }
    }

    public static boolean validVersion(String version) {
        // Requires three dot-separated parts of one to three digits, with at least one part
        // starting with a digit from 1 to 9. So "1.2.3" and "0.0.1" pass, while "0.0.0" and "1.2"
        // fail and print the format hint.
        boolean result = ReUtil.isMatch("^([1-9]\\d{0,2})\\.(\\d{1,3})\\.(\\d{1,3})$|^(\\d{1,3})\\.([1-9]\\d{0,2})\\.(\\d{1,3})$|^(\\d{1,3})\\.(\\d{1,3})\\.([1-9]\\d{0,2})$|^(\\d{1,3})\\.(\\d{1,3})\\.((?!0)\\d{1,3})$", version);
        if (!result) {
            Console.error(CharSequenceUtil.format("版本号 {} 格式错误，正式格式: NNN.NNN.NNN", version));
        }
        return result;
    }

    /**
     * ReUtil.isMatch must match the whole value; msg is printed only on a mismatch and only when
     * it is not empty.
     */
    public static boolean isMatch(String reg, String val, String msg) {
        if (ReUtil.isMatch(reg, val)) {
            return true;
        }
        if (CharSequenceUtil.isNotEmpty(msg)) {
            Console.error(msg);
        }
        return false;
    }


    /**
     * 获取编译器下载地址：tangram path
     *
     * @return String
     */
    public static String detectTangram() {

        String paiHome = getPaiHome();
        File tangramHome = FileUtil.file(paiHome, "tangram");
        if (!tangramHome.exists())
            tangramHome.mkdirs();

        // Tangram counts as installed when <paiHome>/tangram/compiler.jar exists.
        boolean exist = FileUtil.file(tangramHome, "compiler.jar").exists();

        File propFile = FileUtil.file(paiHome, ".pai/wrapper/pai-wrapper.properties");
        Properties prop = loadProperties(propFile);
        // distributionTangramUrl in the wrapper properties overrides the built-in address.
        String distributionUrl = prop.getProperty("distributionTangramUrl", TANGRAM_DISTRIBUTION_URL);
        File dest = FileUtil.file(paiHome, "tangram.zip");

        if (!exist) {
            Console.log("准备下载安装 Tangram ... ");
            debug("正在下载 Tangram : " + distributionUrl,
                    "正在下载 Tangram... ");
            downloadAndUnzip(distributionUrl, dest, tangramHome);
            // exist is recomputed after the first download, so a failed download or a zip without
            // compiler.jar ends with "".
            exist = FileUtil.file(tangramHome, "compiler.jar").exists();
        } else {
            File compiler = FileUtil.file(tangramHome, "compiler.jar");
            // needUpgrade returns the server's Last-Modified time only when it is newer than
            // compiler.jar. After a successful re-download, compiler.jar is stamped with that time
            // T, so the next check sees T > T as false and skips the download.
            Long lastModifyTime = needUpgrade(distributionUrl, compiler);
            if (lastModifyTime != null && downloadAndUnzip(distributionUrl, dest, tangramHome) > 0) {
                compiler.setLastModified(lastModifyTime);
            }
        }

        // An empty string signals that Tangram is not available.
        return exist ? tangramHome.getAbsolutePath() : "";
    }

    public static Long needUpgrade(String url, File file) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // No headers at all, or a Last-Modified of 0, is treated as a failed check and returns
            // null after a proxy hint.
            if (con.getHeaderFields().keySet().isEmpty() || con.getLastModified() == 0) {
                Console.log("版本检查失败，请检查本地网络是否开启了代理？");
                return null;
            }
            // Returns the server time when the file is null, missing or older; otherwise, and on
            // I/O errors, returns null. The connection is always disconnected.
            if (file == null || !file.exists() || con.getLastModified() > file.lastModified()) {
                return con.getLastModified();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * 从给定的url下载文件
     *
     * @param url        下载路径
     * @param destFile   存放压缩文件的路径
     * @param unzipPath  解压位置
     * @return 下载成功的文件大小
     */
    public static long downloadAndUnzip(String url, File destFile, File unzipPath) {
        // isDone becomes true only after unzipping succeeds, so the archive is deleted only then.
        // A zero size prints the URL and returns 0, and an unzip exception propagates.
        boolean isDone = false;
        try {
            long size = download(url, destFile);
            if (size > 0) {
                ZipUtil.unzip(destFile, unzipPath);
                isDone = true;
            } else {
                Console.error("下载失败！{}", url);
            }
            return size;
        } finally {
            if (isDone) {
                FileUtil.del(destFile);
            }
        }
    }

    /**
     * Delegates to the File version with the path string turned into a File.
     */
    public static long download(String url, String destFile) {
        return download(url, FileUtil.file(destFile));

    }

    public static long download(String url, File destFile) {

        // 处理下载失败的问题
        // 1. 无返回的情况
        // 2. 下载到的文件大小为0
        // 3. 下载到的文件大小与预期的文件大小不一致。

        long contentLength = 0;
        HttpResponse response = null;
        try {
            // A HEAD request comes first to learn the expected size. An exception or a non-OK
            // status leaves contentLength at 0, so the method returns 0 without downloading.
            HttpRequest request = HttpRequest.head(url);
            response = request.execute();

            if (response.isOk()) {
                // getContentLength returns -1 when the server sends no length, which the check
                // below also treats as failure.
                contentLength = request.getConnection().getHttpURLConnection().getContentLength();
            }
        } catch (Exception e) {
            return 0L;
        } finally {
            if (response != null)
                response.close();
        }

        if (contentLength <= 0) {
            return 0;
        }


        // 先下载到临时目录下的同名文件，可覆盖
        final long totalLength = contentLength;
        // Downloading to a same-named file in the temp directory overwrites leftovers and leaves
        // destFile untouched unless the download completes.
        File tmpFile = FileUtil.file(FileUtil.getTmpDirPath(), destFile.getName());
        long downloadLength = HttpUtil.downloadFile(url, tmpFile, new StreamProgress() {
            // latest holds the previously built status line so print can blank out exactly its
            // width before writing the new one.
            final StringBuilder latest = new StringBuilder();
            final StringBuilder current = new StringBuilder();
            final TimeInterval timer = DateUtil.timer();


            // Elapsed milliseconds at the last printed update, used to throttle output to about
            // once per second.
            long lastTime = 0;

            @Override
            public void start() {
                Console.log("正在下载，请稍候...");
            }

            @Override
            public void progress(long total, long progressSize) {
                // Milliseconds since the progress object was created.
                long used = timer.interval();
                boolean isPrint = used - lastTime >= 1000;
                // The rate is whole bytes per millisecond. With 2,000,000 of 10,000,000 bytes
                // after 1000 ms the rate is 2000, so 8,000,000/2000 = 4000 ms remain; a rate below
                // 1 gives 0, shown as "-".
                long estimate = used > 0 && progressSize / used > 0 ? (totalLength - progressSize) / (progressSize / used) : 0L;
                // Same rate scaled to seconds: 2000 bytes/ms gives 2,000,000 bytes per second.
                long speed = used > 0 ? progressSize / used * 1000 : 0L;
                if (isPrint) {
                    // Before a printed update, the line built on the previous call is copied into
                    // latest so it can be erased.
                    latest.setLength(0);
                    latest.append(current);
                }
                current.setLength(0);
                current.append(CharSequenceUtil.format("下载状态：{}/{} {} 均速：{}/秒 用时：{} 剩余：{}",
                        FileUtil.readableFileSize(progressSize),
                        FileUtil.readableFileSize(totalLength),
                        NumberUtil.formatPercent(progressSize * 1.0 / totalLength, 2),
                        speed > 0 ? FileUtil.readableFileSize(speed) : "-",
                        used > 0 ? DateUtil.formatBetween(used, BetweenFormatter.Level.SECOND) : "-",
                        estimate > 0 ? DateUtil.formatBetween(estimate, BetweenFormatter.Level.SECOND) : "-"));
                if (isPrint) {
                    lastTime = used;
                    print(current, latest);
                }
            }

            private void print(StringBuilder current, StringBuilder latest) {
                System.out.print('\r');
                // The byte length in the system charset is used as the width, so a line with
                // multi-byte characters gets enough spaces to blank it.
                int len = CharSequenceUtil.byteLength(latest.toString(), CharsetUtil.systemCharset());
                for (int i = 0; i < len; i++)
                    System.out.print(' ');
                System.out.print('\r');
                System.out.print(current);
            }

            @Override
            public void finish() {
                // The final state is printed regardless of the one-second throttle.
                print(current, latest);
                Console.log();
                Console.log("下载完成！");
            }

        });

        // 下载成功移动到指定目录
        if (downloadLength == contentLength) {
            FileUtil.move(tmpFile, destFile, true);
            return downloadLength;
        }

        return 0;
    }

    public static void pull(Git git, String username, String password, String branch) throws GitAPIException {
        try {
            git
                    .pull()
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
                    .setProgressMonitor(new TextProgressMonitor())
                    .call();
        } catch (TransportException te) {
            // The message is lowercased, so "Nothing to fetch." in any case is ignored, and a null
            // message counts as empty. Every other TransportException is rethrown.
            boolean isNoFetch = CharSequenceUtil.nullToEmpty(te.getMessage()).toLowerCase().contains("nothing to fetch.");
            if (!isNoFetch)
                throw te;
        }
    }

}
