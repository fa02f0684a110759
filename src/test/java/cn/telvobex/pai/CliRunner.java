/*
 * Runs one CLI command inside the test JVM as if in a fresh process. It redirects stdout, stderr
 * and stdin, points user.dir at the given directory, resets CmdUtil's static context by
 * reflection, runs the parsed command, then restores everything and returns what was printed.
 * LineInput feeds the scripted answers one line per read, so successive prompts each get their own
 * answer.
 */
package cn.telvobex.pai;

import cn.telvobex.pai.command.CommandContext;
import cn.telvobex.pai.util.CmdUtil;
import cn.hutool.log.dialect.console.ConsoleLog;
import cn.hutool.log.level.Level;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * 以 PaiCliMain 的方式执行命令：在指定目录下运行，逐行回答提示，返回标准输出及错误输出
 */
public final class CliRunner {

    static {
        ConsoleLog.setLevel(Level.INFO);
    }

    private CliRunner() {
    }

    /**
     * answers may be null, meaning empty input; stdout and stderr share one UTF-8 buffer, so the
     * returned text interleaves both in print order, and an exception from the command still
     * passes through the finally block that restores the streams.
     */
    public static String run(Path dir, String answers, String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        String userDir = System.getProperty("user.dir");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        try {
            System.setOut(capture);
            System.setErr(capture);
            System.setIn(new LineInput(answers));
            System.setProperty("user.dir", dir.toString());
            // 每条命令如同在新的进程中运行
            Field context = CmdUtil.class.getDeclaredField("context");
            // Needed because the field is not accessible from here; the null target passed to set
            // means it is static.
            context.setAccessible(true);
            context.set(null, new CommandContext());
            CmdUtil.getCommand(args).run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
            System.setProperty("user.dir", userDir);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real stdout after restoring, so it still appears in
        // the test log.
        out.print(text);
        return text;
    }

    /**
     * 每次读取只给出一行，使每个提示各自读到一个回答
     */
    private static final class LineInput extends InputStream {
        private final byte[] data;
        private int pos;

        LineInput(String answers) {
            this.data = (answers == null ? "" : answers).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int read() {
            // Masking to 0..255 keeps a non-ASCII UTF-8 byte from being read as -1, end of stream.
            return pos < data.length ? data[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // Returns -1 only once every byte is used; a zero-length request with data left
            // returns 0.
            if (pos >= data.length) {
                return -1;
            }
            // Copies bytes up to and including the first newline, or until len or the data runs
            // out; for "y\nn\n" the first call returns the 2 bytes "y\n" and the next returns
            // "n\n".
            int n = 0;
            while (n < len && pos < data.length) {
                b[off + n++] = data[pos];
                if (data[pos++] == '\n') {
                    break;
                }
            }
            return n;
        }
    }
}
