/*
 * Holds shared string constants: the package where command implementations live, single-character
 * separators, and a set of short words whose text each constant holds as is. There is no behaviour
 * here, only static final fields. The values are compile-time constants, so code that uses them
 * has them inlined when it is compiled and must be recompiled after a value changes.
 */
package cn.telvobex.pai.command;

/**
 * 各种常量
 */
public final class Constants {

    /**
     * Private so the class cannot be instantiated.
     */
    private Constants() {
    }


    /**
     * 命令行扩展命令的package路径
     */
    public static final String CMD_IMPL_PACKAGE = "cn.telvobex.pai.command.impl";
    /**
     * Single-character separators, plus EMPTY for the zero-length string.
     */
    public static final String UNDERLINE = "_";
    public static final String DASHED = "-";
    public static final String COMMA = ",";
    public static final String DOT = ".";
    public static final String SPACE = " ";
    public static final String EMPTY = "";
    /**
     * Short words; most hold the field name in lower or camel case, but a few differ, such as
     * APPLABEL and NONDATABASE, which hold hyphenated text.
     */
    public static final String CODE = "code";
    public static final String VERSION = "version";
    public static final String OVERRIDE = "override";
    public static final String PROJECT = "project";
    public static final String APPLABEL = "app-label";
    public static final String POD = "pod";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String CLEAN = "clean";
    public static final String RESTART = "restart";
    public static final String MSG = "msg";
    public static final String DATA = "data";
    public static final String BRANCH = "branch";
    public static final String DEV = "dev";
    public static final String DIST = "dist";
    public static final String FILE = "file";
    public static final String BASE = "base";
    public static final String FILENAME = "filename";
    public static final String PROJCODE = "projCode";
    public static final String ID = "id";
    public static final String URL = "url";
    public static final String IMAGE = "image";
    public static final String LOGINNAME = "loginName";
    public static final String EMAIL = "email";
    public static final String REMOTE = "remote";
    public static final String ORIGIN = "origin";
    public static final String MASTER = "master";
    public static final String DEVELOP = "develop";
    public static final String USER = "user";
    public static final String MODE = "mode";
public static final String MODULE = "module";
public static final String NAME = "name";
public static final String NAMESPACE = "namespace";
public static final String NODB = "nodb";
public static final String IBMSPROT = "ibmsprot";
public static final String NONDATABASE = "non-database";
public static final String OUTPUT = "output";
    public static final String PASSWORD = "password";
public static final String PROFILE = "profile";
public static final String PLATFORM = "platform";
    public static final String REPOSITORY = "repository";
public static final String SUBPACKAGE = "subPackage";
public static final String SUITCODE = "suitCode";
    public static final String SUITE = "suite";
    public static final String TABLE = "table";
    public static final String TAG = "tag";
    public static final String TYPE = "type";
    public static final String USERNAME = "username";
    public static final String VALIDCODE = "validCode";
    public static final String DESC = "desc";
    public static final String CHART = "chart";
    public static final String TERMINAL="terminal";
    public static final String DIRECTORY="directory";
    public static final String STORE="store";

    /**
     * Time-unit words.
     */
    public static final String HOUR = "hour";
    public static final String DAY = "day";

}
