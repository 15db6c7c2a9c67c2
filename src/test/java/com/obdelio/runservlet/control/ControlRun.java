/*
 * Runs the packaged control panel as a child JVM on a new temporary copy of target/server with an
 * empty user.home, and drives its console prompts. A daemon thread collects the child's merged
 * stdout and stderr into a shared buffer. expect scans that buffer forward from the `seen` offset,
 * so each prompt must appear after the one matched before it. answer and type write to the child's
 * stdin, and exitCode waits for the child to end. stopServer reads STOP.PORT from the copy's
 * start.ini to shut down a server the test left running.
 */
package com.obdelio.runservlet.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the packaged control panel, as a user does, on a copy of target/server
 * with a user.home of its own, and answers its console prompts.
 */
class ControlRun {
    /**
     * The copied server. Tests read the files the panel writes from here, such as start.ini and
     * etc/users.properties.
     */
    final File serverDir;
    /**
     * Empty directory passed as user.home, so each run starts without the settings of the real
     * home directory.
     */
    final File home;
    /** What runs the control panel after java: -jar bin/control.jar by default. */
    final List<String> launcher = new ArrayList<String>();
    /**
     * Set by start. type and exitCode need a start first, otherwise this is null.
     */
    private Process process;
    /**
     * Everything the current child printed. The reader thread appends to it and output() reads it,
     * both while holding its lock.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Offset in output just past the last matched text. start resets it to 0, so one run never
     * matches another run's text.
     */
    private int seen;

    ControlRun() throws IOException {
        // Both server and home sit under this root, which is not deleted afterwards.
        Path root = Files.createTempDirectory("control");
        serverDir = root.resolve("server").toFile();
        home = root.resolve("home").toFile();
        home.mkdirs();
        copy(new File("target/server").toPath(), serverDir.toPath());
        launcher.add("-jar");
        launcher.add(new File(serverDir, "bin/control.jar").getPath());
    }

    /**
     * Files.walk yields the root first and each directory before its contents, so every target
     * directory exists before anything is copied into it. The root relativizes to an empty path,
     * so `to` itself is created first, and copying a directory creates an empty one.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
    }

    /**
     * Binding to port 0 makes the system pick a free port. The socket closes on return, so the
     * server can then bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts java -jar bin/control.jar with the arguments. */
    ControlRun start(String... args) throws IOException {
        // For start("-c", "configure") the command is: <java.home>/bin/java -Duser.home=<home>
        // -jar <serverDir>/bin/control.jar -c configure.
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Duser.home=" + home);
        cmd.addAll(launcher);
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets expect find messages printed on either stream.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        output.setLength(0);
        seen = 0;
        final InputStream in = process.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                byte[] bytes = new byte[4096];
                int n;
                try {
                    // read returns -1 at end of stream, which ends the loop and the thread.
                    while ((n = in.read(bytes)) > 0) {
                        synchronized (output) {
                            output.append(new String(bytes, 0, n));
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        // Daemon, so a reader still blocked on a live child does not keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Waits for the text past what was already seen. */
    ControlRun expect(String text) throws InterruptedException {
        // 600 polls of 50 ms each give about 30 seconds before the test fails.
        for (int i = 0; i < 600; ++i) {
            String out = output();
            int at = out.indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                return this;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the return below is only there for the compiler.
        fail("did not see \"" + text + "\" in:\n" + output());
        return this;
    }

    /** Waits for the prompt, then types the answer and Enter. */
    ControlRun answer(String prompt, String answer) throws Exception {
        expect(prompt);
        return type(answer + "\n");
    }

    /** Types the text at once, without waiting for a prompt. */
    ControlRun type(String text) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write(text.getBytes());
        // Flushing makes the child see the answer now rather than when the buffer fills.
        in.flush();
        return this;
    }

    int exitCode() throws InterruptedException {
        // Fails after 60 seconds with the output so far if the child has not ended.
        assertTrue("still running:\n" + output(), process.waitFor(60, TimeUnit.SECONDS));
        // The pause leaves the reader thread time to append output still in the pipe, which
        // callers check right after.
        Thread.sleep(100);
        return process.exitValue();
    }

    /** Runs a command to its end and returns its exit code. */
    int run(String... args) throws Exception {
        return start(args).exitCode();
    }

    /** Configures HTTP on the port in the console, DIGEST, with one user. */
    ControlRun configureHttp(int port, String user, String password, String roles)
        throws Exception {
        // The answers are 1 for HTTP, the port, an empty answer to take the DIGEST default, the
        // user, password and roles, 2 at the "2 - No" prompt, and 1 at the prompt offering "2 -
        // Cancel". Each prompt must appear in this order.
        start("-c", "configure")
            .answer("2 - HTTPS (secure)", "1")
            .answer("Port of the server: [22080]", Integer.toString(port))
            .answer("DIGEST (the password is not sent) [default]", "")
            .answer("User name: []", user)
            .answer("Password: []", password)
            .answer("Roles: []", roles)
            .answer("2 - No", "2")
            .answer("2 - Cancel", "1");
        assertEquals(0, exitCode());
        return this;
    }

    /**
     * Reads with the default charset. It throws if the file does not exist.
     */
    String file(String path) throws IOException {
        return new String(Files.readAllBytes(new File(serverDir, path).toPath()));
    }

    /** Stops the server if it still runs. */
    void stopServer() throws Exception {
        // For a start.ini holding "STOP.PORT=23000\n", splitting after "STOP.PORT=" and then at
        // the first whitespace yields "23000". The stop runs only when that port is in use.
        if (file("start.ini").contains("STOP.PORT=") &&
            NetHelper.isTCPPortInUse(Integer.parseInt(
                file("start.ini").split("STOP.PORT=")[1].split("\\s")[0]))) {
            // Runs start.jar --stop in the server copy with the test's console. It waits up to 30
            // seconds and ignores whether the command finished.
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                               "-jar", "start.jar", "--stop")
                .directory(serverDir).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
        }
    }
}
