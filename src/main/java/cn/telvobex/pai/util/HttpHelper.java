/*
 * Wraps Hutool HTTP for calls to the Pai server. request builds relative paths against the
 * configured server and adds ticket, client IP and MAC headers plus a long read timeout. Absolute
 * http(s) URLs get only the connect timeout. execute turns failures into console messages and a
 * null response, and getResponseData parses a success body as JSON and reports anything else, also
 * returning null.
 */
package cn.telvobex.pai.util;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.lang.Console;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTP工具类
 */
public class HttpHelper {

    /**
     * 执行网络请求 http-code不是200也会返回结果
     */
    public static HttpResponse execute(HttpRequest request) {
        return execute(request, null);
    }

    /**
     * 执行网络请求 http-code不是200也会返回结果
     */
    public static HttpResponse execute(HttpRequest request, String readTimedOutMes) {
        try {
            // Any thrown exception becomes a printed message and a null return, so callers must
            // check for null. A non-success status is not thrown and is returned as is.
            return request.execute();
        } catch (Exception e) {
            Console.log();
            // A failure to connect surfaces as IORuntimeException. Timeouts are recognised by the
            // HttpException message text, and a non-empty readTimedOutMes replaces the default
            // wording.
            if (e instanceof IORuntimeException) {
                Console.error("无法连接服务器");
            } else if (e instanceof HttpException && e.getMessage().contains("Read timed out")) {
                Console.error(CharSequenceUtil.emptyToDefault(readTimedOutMes, "服务器响应超时(可能仍在执行中),请通过其他命令查看结果,或重新执行。"));
            } else {
                Console.error(e.getMessage());
            }
            if (CliUtil.isDebug) {
                Console.error(e);
            }
            return null;
        }
    }

    /**
     * POST请求
     */
    public static HttpRequest post(String url) {
        return request(Method.POST, url);
    }

    /**
     * GET请求
     */
    public static HttpRequest get(String url) {
        return request(Method.GET, url);
    }

    /**
     * 设置请求头
     */
    public static HttpRequest setRequestHeader(HttpRequest request) {
        TicketUtil.setHeaderTicket(request);
        // With false, the header is added without replacing any value already set.
        request.header("HTTP_CLIENT_IP", getClientIp(), false);
        request.header("MAC", NetUtil.getLocalMacAddress(), false);
        if (CliUtil.isDebug) {
            Console.log();
            Console.log("--------------------------------------");
            Console.log("网络请求信息：");
            Console.log("   url = " + request.getUrl());
            Console.log("method = " + request.getMethod());
            Console.log("============headers============");
            for (Map.Entry<String, List<String>> entry : request.headers().entrySet()) {
                // 凭证类请求头不输出明文
                String name = entry.getKey();
                // Authorization and Cookie values are masked in the debug output, while other
                // headers print their value lists.
                Object value = "Authorization".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)
                        ? "******" : entry.getValue();
                Console.log(name + " = " + value);
            }
            Console.log();
        }
        return request;
    }

    /**
     * 获取当前ip地址
     */
    public static String getClientIp() {
        Set<String> ips = NetUtil.localIpv4s();
        ips.remove("127.0.0.1");
        String ip = "127.0.0.1";
        if (!ips.isEmpty()) {
            ip = ips.iterator().next();
        }
        return ip;
    }

    /**
     * 指定请求类型与URL创建Request对象
     */
    public static HttpRequest request(Method method, String url) {
        if (CharSequenceUtil.isBlank(url)) {
            return null;
        }
        if (ReUtil.isMatch("^http(s)?:\\/\\/.+", url)) {
            // url 以【http(s)://】 开头，使用原有的
            return HttpUtil.createRequest(method, url).setConnectionTimeout(getConnectTimeout());
        } else {
            // Relative paths get ticket headers and a read timeout of 10*60*1000 = 600000 ms.
            // Absolute URLs above keep the library's default read timeout and get no extra
            // headers.
            return HttpHelper.setRequestHeader(HttpUtil.createRequest(method, getPaiServer(url)))
                    .setReadTimeout(10 * 60 * 1000)
                    .setConnectionTimeout(getConnectTimeout());
        }
    }

    /**
     * 连接超时时长，默认8000ms
     */
    public static int getConnectTimeout() {
        try {
            // A non-numeric connect-timeout property falls back to 8000 ms.
            return Integer.parseInt(System.getProperty("connect-timeout", "8000"));
        } catch (Exception e) {
            return 8000;
        }
    }

    /**
     * 获取Pai服务器
     */
    public static String getPaiServer() {
        return System.getProperty("pai-server", "http://203.0.113.10:8086");
    }


    /**
     * 获取Pai服务子URL
     *
     * @param subUrl 子URL
     */
    public static String getPaiServer(String subUrl) {
        String rootPath = getPaiServer();
        if (CharSequenceUtil.isBlank(subUrl)) {
            return rootPath;
        }
        // Only a doubled slash is collapsed, so a root ending in / plus /api gives root/api.
        // Otherwise the strings are joined as given, and one of them must supply the separator.
        if (rootPath.endsWith("/") && subUrl.startsWith("/")) {
            return rootPath + CharSequenceUtil.subSuf(subUrl, 1);
        }
        return rootPath + subUrl;
    }

    /**
     * 当Code不是200时也会报错
     */
    public static JSONObject getResponseData(HttpResponse response) {
        if (response != null) {
            String result = response.body();
            CliUtil.debug(result);
            // isOk covers 2xx statuses. Any other status is printed through CliUtil.error and null
            // is returned, as it is for a null response.
            if (response.isOk()) {
                return JSONUtil.parseObj(result);
            } else {
                CliUtil.error(response);
            }
        }
        return null;
    }

}
