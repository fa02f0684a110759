/*
 * Handles input that matches no command: it echoes the tokens with password values masked, then
 * walks the command tree for as long as the tokens match names. It suggests up to three names from
 * the level where matching stopped, ranked by a similarity score derived from edit distance.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.command.impl.RootCommand;
import cn.telvobex.pai.util.CliUtil;
import cn.telvobex.pai.util.CmdUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.DesensitizedUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;

/**
 * 无效指令，输出相似的建议命令
 */
public class ErrorCommand extends BaseCommand {

    /**
     * Echoes the invalid input, with the value after --password or -p masked to its first and last
     * character, then suggests similar command names.
     */
    @Override
    protected void doit(CommandLine commandLine) throws Exception {
        Console.log("无效命令：");
        String[] args = getArgs();
        // Copies the tokens for display; after a password flag the loop moves past the next token
        // so its raw value is never added.
        List<String> showArgs = new ArrayList<>(args.length);
        for (int i = 0; i < args.length; i++) {
            showArgs.add(args[i]);
            // The bounds check means a trailing -p or --password with no value is echoed as is.
            if (("--password".equals(args[i]) || "-p".equals(args[i])) && i < args.length - 1) {
                i++;
                showArgs.add(DesensitizedUtil.idCardNum(args[i], 1, 1));
            }
        }
        Console.log("{} {}", CliUtil.getPaiName(), CharSequenceUtil.join(" ", showArgs));

        // Suggestions start from the root's direct sub-commands and work on the unmasked tokens.
        recommend(CmdUtil.findSubs(CmdUtil.loadCommands(), RootCommand.class), args, null);
    }

    /**
     * 出建议
     *
     * @param subs       上级命令
     * @param args       输入命令
     * @param parentName 上级命令名称
     */
    private void recommend(Map<String, CommandEntity> subs, String[] args, String parentName) {
        // Consumes one token per level: for tokens [x, y], if x names a root sub-command,
        // recursion continues in x's subs with [y] and parent name x; if y matches nothing there,
        // suggestions print as tool name, x, then the suggestion. If every token matches or a
        // level has no subs, nothing is printed.
        if (subs == null || subs.isEmpty() || args == null || args.length == 0) {
            return;
        }

        final String inputName = args[0];

        List<CommandEntity> firstLevel = subs.values().stream()
                .filter(command -> command.getName().equals(inputName))
                .collect(Collectors.toList());

        if (firstLevel.isEmpty()) {

            outputRecommend(subs, parentName, inputName);

        } else {
            args = Arrays.copyOfRange(args, 1, args.length);
            // The parent name grows with spaces, e.g. "a" then "a b", so suggestions show the full
            // path.
            String nextParent = CharSequenceUtil.isEmpty(parentName) ? firstLevel.get(0).getName() : parentName + " " + firstLevel.get(0).getName();
            recommend(firstLevel.get(0).getSubs(), args, nextParent);
        }

    }

    private void outputRecommend(Map<String, CommandEntity> rootSubs, String parentName, String inputName) {
        List<String> similarityList = getSimilarity(rootSubs, inputName);

        // getSimilarity returns at least one name whenever the map is non-empty, which recommend
        // has already checked.
        if (!similarityList.isEmpty()) {
            Console.log("\n建议命令：");
            for (String cmdName : similarityList) {
                if (CharSequenceUtil.isEmpty(parentName)) {
                    Console.log("{} {}", CliUtil.getPaiName(), cmdName);
                } else {
                    Console.log("{} {} {}", CliUtil.getPaiName(), parentName, cmdName);
                }
            }
        }
    }


    /**
     * 根据相似度输出建议命令
     *
     * @param cmdSubs   上级命令
     * @param inputName 用户输入名称
     * @return 相似度最高的三个命令
     */
    private List<String> getSimilarity(Map<String, CommandEntity> cmdSubs, String inputName) {
        // Names are scored and then sorted highest first; the stable sort keeps HashMap iteration
        // order among equal scores, so ties are not ordered by name.
        Map<String, Double> similarityMap = new HashMap<>();
        for (String cmdName : cmdSubs.keySet()) {
            similarityMap.put(cmdName, calculateSimilarity(cmdName, inputName));
        }
        List<String> rankList = similarityMap.entrySet().stream()
                .sorted((o1, o2) -> Double.compare(o2.getValue(), o1.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // At most three names, fewer when the level has fewer sub-commands.
        return rankList.subList(0, Math.min(3, rankList.size()));
    }

    /**
     * 计算相似度
     *
     * @param commandName 命令名
     * @param inputName   输入名
     * @return 相似度
     */
    private double calculateSimilarity(String commandName, String inputName) {
        // Normalises the edit distance by the longer length, so the score lies between 0 and 1:
        // "stat" against "start" has distance 1 and length 5, giving 0.8.
        int maxLength = Math.max(commandName.length(), inputName.length());
        int editDistance = calculateEditDistance(commandName, inputName);
        return 1 - (double) editDistance / maxLength;
    }

    /**
     * 计算编辑距离
     *
     * @param commandName 命令名
     * @param inputName   输入名
     * @return 距离
     */
    private int calculateEditDistance(String commandName, String inputName) {
        // Levenshtein table: dp[i][j] is the number of edits needed to turn the first i characters
        // of commandName into the first j of inputName; row and column 0 hold pure insertions or
        // deletions.
        int[][] dp = new int[commandName.length() + 1][inputName.length() + 1];
        for (int i = 0; i <= commandName.length(); i++) {
            dp[i][0] = i;
        }
        for (int j = 0; j <= inputName.length(); j++) {
            dp[0][j] = j;
        }
        for (int i = 1; i <= commandName.length(); i++) {
            for (int j = 1; j <= inputName.length(); j++) {
                if (commandName.charAt(i - 1) == inputName.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1];
                } else {
                    // Costs 1 plus the cheapest of substitution, insertion or deletion; swapping
                    // two neighbours costs 2, e.g. "bulid" against "build".
                    dp[i][j] = 1 + Math.min(dp[i - 1][j - 1], Math.min(dp[i][j - 1], dp[i - 1][j]));
                }
            }
        }
        return dp[commandName.length()][inputName.length()];
    }

}
