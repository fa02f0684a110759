/*
 * Drives pai build gen through several runs in one directory to check how pai-build.yaml is
 * created, merged and overwritten after confirmation, and that a missing namespace leaves no file.
 */
package cn.telvobex.pai.command;

import cn.telvobex.pai.CliRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildGenCommandTest {

    @TempDir
    Path dir;

    @Test
    void writesMergesAndAsksBeforeOverwritingNamespace() throws Exception {
        // The first run creates the file with namespace, dist and one build carrying name and
        // branch.
        CliRunner.run(dir, null, "build", "gen", "-N", "ns1", "-d", "pai-base-ui", "-n", "pai-demo-ui", "-b", "develop");
        Path yaml = dir.resolve("pai-build.yaml");
        String first = Files.readString(yaml);
        assertTrue(first.contains("namespace: ns1") && first.contains("dist: pai-base-ui"));
        assertTrue(first.contains("name: pai-demo-ui") && first.contains("branch: develop"));

        // A run with only -n and -m merges into the existing file: the earlier build name stays
        // and the new module is added.
        CliRunner.run(dir, null, "build", "gen", "-n", "pai-demo", "-m", "pai-demo/pai-demo-ui");
        String merged = Files.readString(yaml);
        assertTrue(merged.contains("name: pai-demo-ui") && merged.contains("module: pai-demo/pai-demo-ui"));

        // A different namespace brings up an overwrite prompt; answering n leaves the file exactly
        // as it was.
        String asked = CliRunner.run(dir, "n\n", "build", "gen", "-N", "ns2", "-d", "other", "-n", "pai-x");
        assertTrue(asked.contains("确认是否覆盖"));
        assertEquals(merged, Files.readString(yaml));

        // Answering y replaces the content: new namespace and dist, and the module from the merged
        // file is gone.
        CliRunner.run(dir, "y\n", "build", "gen", "-N", "ns2", "-d", "other", "-n", "pai-demo");
        String replaced = Files.readString(yaml);
        assertTrue(replaced.contains("namespace: ns2") && replaced.contains("dist: other"));
        assertFalse(replaced.contains("pai-demo/pai-demo-ui"));

        // Changing only the namespace still asks; dist from the previous file is kept when -d is
        // omitted.
        CliRunner.run(dir, "y\n", "build", "gen", "-N", "ns3", "-n", "pai-demo");
        String namespaceOnly = Files.readString(yaml);
        assertTrue(namespaceOnly.contains("namespace: ns3") && namespaceOnly.contains("dist: other"));
    }

    @Test
    void missingNamespaceWritesNothing() throws Exception {
        // Two empty lines answer any prompts; with no namespace the command reports it missing and
        // never creates the file.
        String out = CliRunner.run(dir, "\n\n", "build", "gen", "-n", "pai-demo");
        assertTrue(out.contains("缺少参数：namespace"));
        assertFalse(Files.exists(dir.resolve("pai-build.yaml")));
    }
}
