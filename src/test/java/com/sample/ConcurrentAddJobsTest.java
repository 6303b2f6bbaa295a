/*
 * Runs ConcurrentAddTest against the stub repository server, started as a child process on one or
 * two free loopback ports, and checks the lines that server prints: the asset names in the
 * "created" lines must equal the names in the "updated" lines. The static block sets the node URLs
 * from these ports before ConcurrentAddTest is first used. testGetBytesFromFile compares the
 * helper with Files.readAllBytes and expects an IOException for a missing file.
 */
package com.sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

public class ConcurrentAddJobsTest extends TestCase {

    /**
     * freePort closes its probe socket before returning, so the port is free for the server
     * process to bind later.
     */
    private static final int PORT_1 = freePort();
    private static final int PORT_2 = freePort();

    // ConcurrentAddTest reads its nodes once, when it is first loaded, so they are set before any
    // test here touches it.
    static {
        System.setProperty("node1", "http://127.0.0.1:" + PORT_1 + "/jboss-brms/rest/packages/");
        System.setProperty("node2", "http://127.0.0.1:" + PORT_2 + "/jboss-brms/rest/packages/");
    }

    public void testConcurrentAddCreatesAndDescribesAnAssetOnEachNodeInEachRound() throws Exception {
        assertAssetsStored(20, runConcurrentAddAgainst(PORT_1, PORT_2));
    }

    public void testConcurrentAddGoesOnWhenOneNodeIsDown() throws Exception {
        // Only PORT_1 is served, so node2 refuses connections, and the test still expects 10
        // stored assets from node1.
        assertAssetsStored(10, runConcurrentAddAgainst(PORT_1));
    }

    public void testGetBytesFromFile() throws Exception {
        // The path is relative, so the tests must run from the directory that holds test.xls.
        File file = new File("test.xls");
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), ConcurrentAddTest.getBytesFromFile(file)));
        try {
            ConcurrentAddTest.getBytesFromFile(new File("missing.xls"));
            fail("a missing file must throw");
        } catch (IOException expected) {
        }
    }

    /** Starts the repository stand-in as the README does, runs the job, and returns what the stand-in printed. */
    private static List<String> runConcurrentAddAgainst(int... ports) throws Exception {
        // Runs stubs/RepositoryServer.java as a single-file source program, with one port argument
        // per node.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/RepositoryServer.java"));
        for (int port : ports) {
            command.add(String.valueOf(port));
        }
        // redirectErrorStream merges stack traces into the same stream, so they appear in the
        // returned lines.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        List<String> lines = new ArrayList<String>();
        try {
            // Reading one "listening" line per port blocks until every node is bound, so the job
            // never starts before the server is ready.
            for (int port : ports) {
                lines.add(out.readLine());
            }
            new ConcurrentAddTest().testConcurrentAdd();
        } finally {
            // Destroying the server ends its output stream, which lets the drain loop below reach
            // null and stop; being in finally, this also happens when the job throws.
            server.toHandle().destroy();
        }
        for (String line; (line = out.readLine()) != null;) {
            lines.add(line);
        }
        return lines;
    }

    private static void assertAssetsStored(int count, List<String> lines) {
        // If test.xls is 5632 bytes, the suffix is " (5632 bytes)", so a created line counts only
        // when the whole file arrived.
        String bytes = " (" + new File("test.xls").length() + " bytes)";
        Set<String> created = new HashSet<String>();
        Set<String> described = new HashSet<String>();
        for (String line : lines) {
            if (line.startsWith("created defaultPackage/test-") && line.endsWith(bytes)) {
                // Token 1 is "defaultPackage/test-…", the same form as in an updated line, so the
                // two sets compare directly; a name created twice counts once.
                created.add(line.split(" ")[1]);
            } else if (line.startsWith("updated ") && line.endsWith(" format=xls summary=This is the test XLS")) {
                described.add(line.split(" ")[1]);
            }
        }
        // The server output is the failure message, so a wrong count shows every line.
        assertEquals(lines.toString(), count, created.size());
        // Every created asset must have been updated with format xls and the summary, and no
        // update may name an asset that was not created.
        assertEquals(created, described);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
