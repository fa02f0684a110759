package cn.telvobex.pai.command;

/**
 * 命令
 */
public interface Command {


    /**
     * 运行命令
     */
    void run() throws Exception;

    /**
     * 显示帮助
     */
    void usage();

    /**
     * 命令名称
     *
     * @return 名称
     */
    String name();

    /**
     * 获取命令描述
     *
     * @return 描述
     */
    String desc();


    /**
     * 是否有参数
     *
     * @return 是否有参数
     */
    boolean hasOptions();


    /**
     * Receives the arguments left after routing; they are parsed in run().
     */
    void setArgs(String[] args);


}
