package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform detection, user directories and shell commands.
 */
public final class SystemUtil {
    private SystemUtil() {}

    private static final String OS_NAME = System.getProperty("os.name", "");

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");
    public static final boolean IS_MAC_OS = OS_NAME.startsWith("Mac");
    /**
     * Neither Windows nor Mac OS: Linux, Solaris, the BSDs, etc.
     */
    public static final boolean IS_GENERIC_UNIX = !IS_WINDOWS && !IS_MAC_OS;

    public static final File homeDir() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Returns the directory where an application keeps the preferences of 
     * the user: %APPDATA%\vendor\product on Windows, 
     * ~/Library/Preferences/vendor/product on Mac OS, ~/.nickname elsewhere.
     * The directory is not created.
     */
    public static final File userPreferencesDir(String vendor, String product,
                                                String nickname) {
        if (IS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            File dir = (appData != null) ? new File(appData) : homeDir();
            return new File(new File(dir, vendor), product);
        } else if (IS_MAC_OS) {
            File dir = new File(new File(homeDir(), "Library"), "Preferences");
            return new File(new File(dir, vendor), product);
        } else {
            return new File(homeDir(), "." + nickname);
        }
    }

    /**
     * Looks for an application in the directories of the PATH.
     * 
     * @return the application's file; a file which does not exist if it 
     * could not be found, never null.
     */
    public static final File findAppInPath(String name) {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : StringUtil.split(path, File.pathSeparatorChar)) {
                if (dir.length() > 0) {
                    File file = new File(dir, name);
                    if (file.isFile()) {
                        return file;
                    }
                }
            }
        }
        return new File(name + ".notInPath");
    }

    /**
     * Starts a command line through the shell of the platform: 
     * "/bin/sh -c" or, on Windows, "cmd.exe /s /c" with the line in one more
     * pair of quotes, which /s strips, so that the quotes inside it stay.
     * 
     * @param command the command line
     * @param envp the environment, or null to inherit that of this process
     * @param dir the working directory, or null for that of this process
     */
    public static final Process shellStart(String command, String[] envp,
                                           File dir) throws IOException {
        String[] args;
        if (IS_WINDOWS) {
            args = new String[] { "cmd.exe", "/s", "/c", "\"" + command + "\"" };
        } else {
            args = new String[] { "/bin/sh", "-c", command };
        }
        return Runtime.getRuntime().exec(args, envp, dir);
    }

    /**
     * Runs a command line through the shell and waits for its end.
     * 
     * @param capture receives the standard output at index 0 and the 
     * standard error at index 1
     * 
     * @return the exit status of the command.
     */
    public static final int shellExec(String command, String[] envp, File dir,
                                      String[] capture) 
        throws IOException, InterruptedException {
        return captureOutput(shellStart(command, envp, dir), capture);
    }

    /**
     * Reads the standard output (into capture[0]) and the standard error 
     * (into capture[1]) of a process until it ends.
     * 
     * @return the exit status of the process.
     */
    public static final int captureOutput(Process process, String[] capture)
        throws InterruptedException {
        final InputStream err = process.getErrorStream();
        final String[] errText = new String[1];

        Thread errReader = new Thread() {
            public void run() {
                errText[0] = readAll(err);
            }
        };
        errReader.start();

        String outText = readAll(process.getInputStream());
        errReader.join();
        int status = process.waitFor();

        capture[0] = outText;
        capture[1] = errText[0];
        return status;
    }

    private static String readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        try {
            int count;
            while ((count = in.read(bytes)) >= 0) {
                out.write(bytes, 0, count);
            }
        } catch (IOException e) {
            // Keep what was read.
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return out.toString();
    }
}
