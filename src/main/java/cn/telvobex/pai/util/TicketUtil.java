/*
 * Stores login credentials in files under the user's home directory and reuses them. saveTicket
 * writes the session cookie, the token and, when asked to remember them, the AES-encrypted
 * username and password as one serialized JSON string. setHeaderTicket reads the file back into
 * Cookie and Authorization headers for each request. getLoginArgs rebuilds a login command line
 * from remembered credentials until the stored number of hours runs out. The AES key lives in a
 * separate owner-only file that is created on first use and read again for each encryption or
 * decryption.
 */
package cn.telvobex.pai.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.crypto.CryptoException;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticket工具类
 */
public class TicketUtil {

    /**
     * 保存ticket中JSON字段KEY值
     */
    private static final String COOKIE = "cookie";
    private static final String TOKEN = "token";
    private static final String TOKEN_NAME = "Authorization";
    private static final String SESSION_NAME = System.getProperty("session-name", "JSESSIONID");
    private static final String TIME = "time";
    /**
     * Prefix marking stored values that are Base64 AES ciphertext, so setArgument knows to decrypt
     * them.
     */
    private static final String FLAG_AES = "[AES]";

    /**
     * 凭证保存文件(没有后缀)
     */
    private static final File TICKET_FILE = new File(FileUtil.getUserHomePath(), ".pai");
    /**
     * AES密钥文件(仅本人可读写)
     */
    private static final File KEY_FILE = new File(FileUtil.getUserHomePath(), ".pai.key");

    /**
     * AES加密，密钥随机生成后保存在密钥文件中
     */
    private static AES aes() {
        // On first use the key file is created and all read and write permission is cleared.
        // Permission is then granted back to the owner only, before the key bytes are written.
        // Replacing or deleting this file makes credentials stored earlier impossible to decrypt.
        if (!KEY_FILE.isFile()) {
            FileUtil.touch(KEY_FILE);
            KEY_FILE.setReadable(false, false);
            KEY_FILE.setWritable(false, false);
            KEY_FILE.setReadable(true, true);
            KEY_FILE.setWritable(true, true);
            FileUtil.writeBytes(SecureUtil.generateKey("AES").getEncoded(), KEY_FILE);
        }
        return SecureUtil.aes(FileUtil.readBytes(KEY_FILE));
    }

    /**
     * 凭证保存文件
     */
    public static File ticketFile() {
        return TICKET_FILE;
    }

    /**
     * 存储凭证
     *
     * @param response 响应结果
     * @param user     账号
     * @param pwd      密码
     * @param hour     记住小时
     */
    public static void saveTicket(HttpResponse response, String user, String pwd, int hour) {
        JSONObject data = JSONUtil.createObj();
        // A missing cookie or an empty cookie value is left out. The token comes from the response
        // header named token.
        HttpCookie httpCookie = response.getCookie(SESSION_NAME);
        if (httpCookie != null && !httpCookie.getValue().isEmpty()) {
            data.set(COOKIE, httpCookie.getValue());
        }
        String token = response.header(TOKEN);
        if (CharSequenceUtil.isNotBlank(token)) {
            data.set(TOKEN, token);
        }
        // With neither cookie nor token, the existing ticket file is left unchanged.
        if (data.isEmpty()) {
            Console.error("Didn't get the ticket");
            return;
        }

        File ticketFile = ticketFile();
        // Credentials are remembered only when both are non-empty and hour is positive. time
        // records when they were saved, for the expiry check.
        if (CharSequenceUtil.isNotEmpty(user) && CharSequenceUtil.isNotEmpty(pwd) && hour > 0) {
            AES aes = aes();
            String aesUser = FLAG_AES + aes.encryptBase64(user);
            String aesPwd = FLAG_AES + aes.encryptBase64(pwd);
            data.set("username", aesUser).set("password", aesPwd).set("hour", hour).set(TIME, DateUtil.now());
        }

        try {
            // Overwrites the whole file with one Java-serialized string, so credentials remembered
            // earlier are dropped unless they are saved again here.
            try (FileOutputStream outputStream = new FileOutputStream(ticketFile)) {
                IoUtil.writeObjects(outputStream, true, data.toString());
            }
        } catch (IOException e) {
            Console.error("Operate {} failed: {}", ticketFile.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * 删除认证信息
     */
    public static void removeTicket() {
        FileUtil.del(ticketFile());
    }

    /**
     * 给Request请求设置Cookies内容
     */
    public static void setHeaderTicket(HttpRequest request) {
        File file = ticketFile();
        if (!file.exists() || file.length() == 0) {
            // 没有票据，不进行设置
            return;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = IoUtil.toStream(file);
            // The first serialized object is either the JSON ticket or a marker string whose
            // contents say which values follow.
            String ticket = IoUtil.readObj(inputStream, String.class);
            if (JSONUtil.isTypeJSON(ticket)) {
                setByNewVersion(request, ticket);
            } else {
                setByOldVersion(request, ticket, inputStream);
            }
        } finally {
            IoUtil.close(inputStream);
        }
    }

    /**
     * 根据新版本写入Session参数
     */
    private static void setByNewVersion(HttpRequest request, String ticket) {
        JSONObject data = JSONUtil.parseObj(ticket);
        if (data.containsKey(COOKIE)) {
            request.header("Cookie", CharSequenceUtil.format("{}={}", SESSION_NAME, data.getStr(COOKIE)));
        }
        if (data.containsKey(TOKEN)) {
            request.header(TOKEN_NAME, data.getStr(TOKEN));
        }
    }

    /**
     * 根据旧版本写入Session参数
     */
    private static void setByOldVersion(HttpRequest request, String ticket, FileInputStream inputStream) {
        if (ticket.contains(COOKIE)) {
            // In marker files the session id and then the token are stored as further serialized
            // strings and read in that order.
            String sessionId = IoUtil.readObj(inputStream, String.class);
            if (CharSequenceUtil.isNotBlank(sessionId)) {
                request.header("Cookie", CharSequenceUtil.format("{}={}", SESSION_NAME, sessionId));
            }
        }
        if (ticket.contains(TOKEN)) {
            String token = IoUtil.readObj(inputStream, String.class);
            if (CharSequenceUtil.isNotBlank(token)) {
                request.header(TOKEN_NAME, token);
            }
        }
    }


    /**
     * 获取登录参数
     */
    public static String[] getLoginArgs() {
        File file = ticketFile();
        if (!file.exists() || file.length() == 0) {
            // 没有票据，不进行设置
            return new String[0];
        }
        FileInputStream inputStream = null;
        try {
            inputStream = IoUtil.toStream(file);
            String ticket = IoUtil.readObj(inputStream, String.class);
            if (JSONUtil.isTypeJSON(ticket)) {
                JSONObject data = JSONUtil.parseObj(ticket);

                // 判断时间是否超过记住的小时数
                long storeSecond = data.getLong("hour", 0L);
                if (storeSecond == 0L) {
                    return new String[0];
                }
                // Example: hour=2 gives 7200 seconds, and a ticket saved three hours ago is 10800
                // seconds old, so it yields no arguments. Without a time field the age is
                // Long.MAX_VALUE, so it always counts as expired.
                storeSecond = storeSecond * 60 * 60;
                long betweenSecond = Long.MAX_VALUE;
                if (data.containsKey(TIME)) {
                    DateTime storeTime = DateUtil.parseDateTime(data.getStr(TIME));
                    betweenSecond = DateUtil.between(storeTime, DateUtil.date(), DateUnit.SECOND);
                }
                if (betweenSecond > storeSecond) {
                    return new String[0];
                }

                List<String> args = new ArrayList<>();
                args.add("login");
                setArgument(data, args, "username");
                setArgument(data, args, "password");
                // saveTicket never writes store, so --store is added as a bare flag. The result
                // looks like login --username u --password p --store --hour 2.
                setArgument(data, args, "store");
                setArgument(data, args, "hour");
                return args.toArray(new String[0]);
            } else {
                return new String[0];
            }
        } catch (CryptoException e) {
            // 密钥已变更，记住的账号密码无法解密，视为未记住
            return new String[0];
        } finally {
            IoUtil.close(inputStream);
        }
    }

    /**
     * 添加登录参数，AES加密的值先解密
     */
    private static void setArgument(JSONObject data, List<String> args, String key) {
        // The --key flag is always added, but its value only when the key is present.
        args.add("--" + key);
        if (data.containsKey(key)) {
            String str = data.getStr(key);
            if (str.startsWith(FLAG_AES)) {
                // Decrypts with the key file's current key. A mismatch throws CryptoException,
                // which getLoginArgs turns into an empty array.
                str = aes().decryptStr(str.substring(FLAG_AES.length()));
            }
            args.add(str);
        }
    }

}
