package cn.telvobex.pai;

import cn.telvobex.pai.command.Command;
import cn.telvobex.pai.command.impl.UpgradeCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.Cmd;
import cn.telvobex.pai.util.CmdUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.dialect.console.ConsoleLog;
import cn.hutool.log.level.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 命令行工具入口类
 */
public class PaiCliMain {

    /**
     * Sets the console log level, waits for a debugger if one is configured, strips --debug, so
     * neither the version check nor any command sees that flag, then checks the version.
     */
    public static void main(String[] args) {
        ConsoleLog.setLevel(Level.INFO);
        remoteDebug();
        args = stripDebugOption(args);
        // 检查版本
        checkVersion(args);
        Command cmd = CmdUtil.getCommand(args);
        try {
            cmd.run();
        } catch (Exception e) {
            // Only the message is printed by default. The full exception is shown with --debug,
            // and the stack trace is always appended to error.log.
            Console.error("哦嗬，执行出错了(需要更多信息请在参数中加入 --debug )，异常信息：{}", e.getMessage());
            if (CliUtil.isDebug) {
                Console.log(e);
            }
            writeErrorLog(e);
        }
    }

    /**
     * Returns args with the first "--debug" removed and turns on CliUtil.isDebug; when the flag is
     * absent the same array is returned untouched.
     */
    private static String[] stripDebugOption(String[] args) {
        List<String> argsList = Arrays.asList(args);
        if (argsList.contains("--debug")) {
            CliUtil.isDebug = true; // 调试模式
            // Arrays.asList is fixed-size, so removing from it would throw; copying into an
            // ArrayList allows removal.
            List<String> tmp = new ArrayList<>(argsList);
            tmp.remove("--debug");
            args = tmp.toArray(new String[0]);
        }
        return args;
    }


    /**
     * Pauses five seconds when JAVA_OPTS carries a jdwp agent, giving a remote debugger time to
     * attach before the command runs.
     */
    private static void remoteDebug() {
        String javaOpts = CharSequenceUtil.blankToDefault(System.getenv("JAVA_OPTS"), "");
        if (javaOpts.contains("-agentlib:jdwp=")) {
            // 等待远程调试器连接
            ThreadUtil.sleep(5 * 1000);
        }
    }


    /**
     * Runs the upgrade check before every command except upgrade itself and simple mode. Any
     * failure is swallowed so a version check can never stop the real command.
     */
    private static void checkVersion(String[] args) {
        try {
            if (Boolean.TRUE.equals(CmdUtil.isSimple())) {
                return;
            }

            // 检查版本
            Cmd cmd = UpgradeCommand.class.getAnnotation(Cmd.class);
            if (args == null || args.length == 0 || !cmd.name().equals(args[0])) {
                new UpgradeCommand().doit(null);
            }

        } catch (Exception exp) {
            // 忽略掉
        }
    }


    /**
     * 记录错误到日志文件
     *
     * @param e 异常对象
     */
    private static void writeErrorLog(Exception e) {
        try {
            // The header line holds only the timestamp and CRLF; the exception message is not
            // written, only the stack frames, one per line.
            File file = FileUtil.file(CliUtil.getWorkDirPath(), "error.log");
            FileUtil.appendUtf8String(CharSequenceUtil.format("[{}]{}{}", DateUtil.now(), "\r", "\n"), file);
            for (StackTraceElement element : e.getStackTrace()) {
                FileUtil.appendUtf8String(element.toString(), file);
                FileUtil.appendUtf8String("\r\n", file);
            }
        } catch (Exception e1) {
            // 强制输出不了，只能不记录了
        }
    }
}
