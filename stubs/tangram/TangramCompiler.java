/*
 * Tangram 小组件编译器的替身（stand-in），不是厂商的编译器。
 *
 * 打包为 compiler.jar 放在 <pai主目录>/tangram/ 下，供 pai widget compile app 调用：
 *   java -jar compiler.jar jarBuild
 * 读取 jar 所在目录的 templatelist.properties（每行 <文件>.xml=<类型>,<构建号>）及 template/<文件>.xml，
 * 校验 XML 后写出 build/out/<类型>.out：首行为类型与构建号，其后为元素树的紧凑文本形式。
 * XML 不合法时报告错误、不生成 .out，并以非零状态退出。
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TangramCompiler {

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !"jarBuild".equals(args[0])) {
            System.err.println("用法：java -jar compiler.jar jarBuild");
            System.exit(2);
        }
        Path home = Path.of(TangramCompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Properties list = new Properties();
        try (var reader = Files.newBufferedReader(home.resolve("templatelist.properties"), StandardCharsets.UTF_8)) {
            list.load(reader);
        }
        int failed = 0;
        for (String file : list.stringPropertyNames()) {
            String[] typeAndBuild = list.getProperty(file).split(",");
            String type = typeAndBuild[0].trim();
            String build = typeAndBuild.length > 1 ? typeAndBuild[1].trim() : "0";
            try {
                Element root = parse(home.resolve("template").resolve(file).toFile());
                Path out = home.resolve("build").resolve("out").resolve(type + ".out");
                Files.createDirectories(out.getParent());
                Files.writeString(out, type + " " + build + "\n" + compact(root) + "\n", StandardCharsets.UTF_8);
                System.out.println("编译完成：" + file + " -> build/out/" + type + ".out");
            } catch (Exception e) {
                failed++;
                System.out.println("编译失败：" + file + "，" + e.getMessage());
            }
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    private static Element parse(File xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(xml).getDocumentElement();
    }

    /**
     * 元素名(属性=值,…){子元素;…}，属性按名称排序，文本节点忽略
     */
    private static String compact(Element element) {
        StringBuilder sb = new StringBuilder(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        Map<String, String> sorted = new TreeMap<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            sorted.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        List<String> pairs = new ArrayList<>();
        sorted.forEach((k, v) -> pairs.add(k + "=" + v));
        sb.append('(').append(String.join(",", pairs)).append(')');
        List<String> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add(compact((Element) child));
            }
        }
        if (!children.isEmpty()) {
            sb.append('{').append(String.join(";", children)).append('}');
        }
        return sb.toString();
    }
}
