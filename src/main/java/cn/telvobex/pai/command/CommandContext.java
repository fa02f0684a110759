/*
 * Holds the tokens passed to a command and a flag recording whether it has already been retried;
 * both setters return this so calls can chain.
 */
package cn.telvobex.pai.command;

/**
 * 命令上下文参数
 */
public class CommandContext {

    /**
     * 传入命令
     */
    private String[] args;

    /**
     * 是否重试了
     */
    private boolean retry = false;

    public String[] getArgs() {
        return args;
    }

    public CommandContext setArgs(String[] args) {
        this.args = args;
        return this;
    }

    public boolean isRetried() {
        return retry;
    }

    public CommandContext setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

}
