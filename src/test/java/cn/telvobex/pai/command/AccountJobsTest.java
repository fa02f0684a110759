/*
 * Exercises login, logout, automatic re-login after a 401, and password changes end to end against
 * FakePaiServer. Each test drives CliRunner, then checks the printed text, the requests the server
 * recorded, and whether the ticket file exists. Since every run starts with a fresh context, a
 * login made in one run reaches later runs through the ticket file.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;
import cn.telvobex.pai.FakePaiServer;
import cn.telvobex.pai.util.TicketUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 登录、登出、重新登录及修改密码
 */
class AccountJobsTest {

    @RegisterExtension
    final FakePaiServer server = new FakePaiServer();

    @TempDir
    Path dir;

    /**
     * Queues one login reply whose token header carries the given value and whose annex is the
     * name shown in the greeting; calling it twice queues two replies, the second then reused.
     */
    private void loginReplies(String token) {
        server.reply("/cli/login", 200, "application/json",
                "{\"code\":200,\"annex\":\"张三\"}".getBytes(StandardCharsets.UTF_8), "token", token);
    }

    @Test
    void loginSavesTheTicketAndTheNextRequestCarriesIt() throws Exception {
        loginReplies("t-1");
        String out = CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "Pai@2026");
        assertTrue(out.contains("张三，欢迎回来！"));
        // Login sends its credentials as JSON, so the check looks for the raw password pair in the
        // body instead of using field.
        assertTrue(server.last("/cli/login").body.contains("\"password\":\"Pai@2026\""));
        assertTrue(TicketUtil.ticketFile().exists());

        server.json("/cli/project/param/1", "{\"code\":200,\"data\":\"suitCode\"}");
        assertTrue(CliRunner.run(dir, null, "param", "service").contains("suitCode"));
        // The token comes back unchanged as the Authorization header of a separate later run, so
        // it was read from the ticket file.
        assertEquals("t-1", server.last("/cli/project/param/1").header("Authorization"));
    }

    @Test
    void wrongPasswordPrintsTheServersMsg() throws Exception {
        // Two replies are queued: the first run gets the code-500 JSON whose msg is printed, the
        // second gets a bare HTTP 500 with no body, for which the CLI prints its own
        // internal-error text.
        server.json("/cli/login", "{\"code\":500,\"msg\":\"账号或密码错误\"}");
        server.reply("/cli/login", 500, "text/plain", new byte[0]);
        assertTrue(CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "x").contains("账号或密码错误"));
        assertFalse(TicketUtil.ticketFile().exists());
        assertTrue(CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "x").contains("服务端发生内部错误"));
    }

    @Test
    void logoutRemovesTheTicketWhateverTheServerSays() throws Exception {
        loginReplies("t-1");
        CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "Pai@2026");
        server.json("/cli/logout", "{\"code\":500,\"msg\":\"会话不存在\"}");
        // The server refuses the logout, yet the request still carried the old token and the
        // ticket is removed anyway.
        CliRunner.run(dir, null, "logout");
        assertEquals("t-1", server.last("/cli/logout").header("Authorization"));
        assertFalse(TicketUtil.ticketFile().exists());
    }

    @Test
    void unauthorizedWithStoredCredentialsLogsInAgainAndReruns() throws Exception {
        loginReplies("t-1");
        loginReplies("t-2");
        // --store with --hour 2 keeps the credentials; both login replies were queued up front,
        // t-1 for this run and t-2 for the re-login.
        CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "Pai@2026", "--store", "--hour", "2");
        // The param path answers 401 first, then the success JSON for every later call, so the
        // output only contains suitCode if the command runs again after logging in.
        server.reply("/cli/project/param/1", 401, "text/plain", new byte[0]);
        server.json("/cli/project/param/1", "{\"code\":200,\"data\":\"suitCode\"}");

        String out = CliRunner.run(dir, null, "param", "service");
        assertTrue(out.contains("将通过记住的账号密码尝试登录") && out.contains("suitCode"));
        assertTrue(server.last("/cli/login").body.contains("\"password\":\"Pai@2026\""));
        // Two login calls in all: the explicit one and the one triggered by the 401.
        assertEquals(2, server.to("/cli/login").size());
        assertEquals("t-2", server.last("/cli/project/param/1").header("Authorization"));
    }

    @Test
    void unauthorizedWithoutStoredCredentialsPrintsTheLoginHint() throws Exception {
        loginReplies("t-1");
        CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "Pai@2026");
        // The only param reply is a 401; without --store no second login is sent and the output
        // points at the login help.
        server.reply("/cli/project/param/1", 401, "text/plain", new byte[0]);
        assertTrue(CliRunner.run(dir, null, "param", "service").contains("执行 pai login -h 查看更多帮助"));
        assertEquals(1, server.to("/cli/login").size());
    }

    @Test
    void passwordSendsTheChangeAndDropsTheTicket() throws Exception {
        loginReplies("t-1");
        CliRunner.run(dir, null, "login", "-u", "zhangsan", "-p", "Pai@2026");
        server.json("/cli/password", "{\"success\":true}");
        // The three lines answer the prompts in order: current password, new password,
        // confirmation.
        String out = CliRunner.run(dir, "Pai@2026\nGit#New99\nGit#New99\n", "password", "git", "-u", "zhangsan");
        assertTrue(out.contains("修改Git仓库密码成功"));
        FakePaiServer.Request sent = server.last("/cli/password");
        // The change is sent as named fields, read back through field, and a successful change
        // also deletes the ticket.
        assertEquals("git", sent.field("type"));
        assertEquals("zhangsan", sent.field("loginName"));
        assertEquals("Pai@2026", sent.field("password"));
        assertEquals("Git#New99", sent.field("newPassword"));
        assertFalse(TicketUtil.ticketFile().exists());
    }

    @Test
    void passwordRulesStopBeforeSending() throws Exception {
        // Each case breaks a different local rule: shorter than eight characters, too simple, then
        // a mismatched confirmation; the last assertion shows none of them reached the server.
        assertTrue(CliRunner.run(dir, "Pai@2026\nshort\n", "password", "dev", "-u", "zhangsan").contains("密码不能小于8位"));
        assertTrue(CliRunner.run(dir, "Pai@2026\nsimplepass\n", "password", "git", "-u", "zhangsan").contains("密码复杂度不够"));
        assertTrue(CliRunner.run(dir, "Pai@2026\nNew@20261\nNew@20262\n", "password", "dev", "-u", "zhangsan").contains("两次密码填写不一致"));
        assertTrue(server.to("/cli/password").isEmpty());
    }
}
