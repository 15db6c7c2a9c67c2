package com.obdelio.runservlet.control;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileHelper
{
    /**
     * Compared against os.version parsed as a double, as in getWindowsVersion.
     */
    public static final double WINDOWS_XP = 5.1;
    public static final double WINDOWS_VISTA = 6;
    public static final double WINDOWS_7 = 6.1;

    private FileHelper() {}

    // =========================================================================

    /**
     * Looks for the server directory using the class path. If a class path
     * element ending with <code>longName</code> is a file, the server
     * directory is the parent of the directory containing this file. If a
     * class path element ending with "class" is a directory, the server
     * directory is the "jetty" sibling of this directory.
     *
     * @return The server directory or null if it could not be
     * found. This method does not create the server directory.
     */
    public static File
    findServerDir(String longName)
    {
        String classPath = System.getProperty("java.class.path");

        if(classPath == null)
            return null;

        File serverDir = null;
        String[] elems = StringUtil.split(classPath, File.pathSeparatorChar);

        // The first element that matches decides. A failure there ends the search and later
        // elements are not tried.
        for(int i = 0; i < elems.length; ++i) {
            String elem = elems[i].trim();

            if(elem.length() == 0)
                continue;

            if(elem.endsWith(longName)) {
                File file = new File(elem);

                if(file.isFile()) {
                    try {
                        file = file.getCanonicalFile();
                    } catch(IOException e) {
                        break;
                    }

                    file = file.getParentFile();

                    if(file == null)
                        break;

                    // Example: element "/opt/srv/lib/x.jar" gives "/opt/srv".
                    serverDir = file.getParentFile();
                    break;
                }
            }  else if(elem.endsWith("class")) {
                File file = new File(elem);

                if(file.isDirectory()) {
                    try {
                        file = file.getCanonicalFile();
                    } catch(IOException e) {
                        break;
                    }

                    file = file.getParentFile();

                    if(file == null)
                        break;

                    // Example: element "/opt/srv/class" gives "/opt/srv/jetty". Without that
                    // directory the result is null.
                    file = new File(file, "jetty");

                    if(!file.isDirectory())
                        file = null;

                    serverDir = file;
                    break;
                }
            }
        }

        return serverDir;
    }

    // =========================================================================

    public static File
    findJavaExe(File serverDir)
    throws FileNotFoundException
    {
        String filename =
            (SystemUtil.IS_WINDOWS) ? "java.exe" : "java";

        // #1: serverDir/bin/jre/bin/java?
        // #2: $JAVA_HOME/bin/java?
        // #3: Java in PATH?
        // #4; give up.

        // #1

        File javaExe = newFile(serverDir, "bin", "jre", "bin", filename);

        if(javaExe.isFile())
            return javaExe;

        // #2

        String s = System.getenv("JAVA_HOME");

        if(s != null) {
            s = s.trim();

            if(s.length() > 0) {
                File dir = new File(s);

                if(dir.isDirectory()) {
                    javaExe = newFile(dir, "bin", filename);

                    if(javaExe.isFile())
                        return javaExe;
                }
            }
        }

        // #3

        javaExe = SystemUtil.findAppInPath(filename);

        if(javaExe.isFile())
            return javaExe;

        // #4

        throw new FileNotFoundException(newFile(serverDir, "bin", "jre",
                                                "bin", filename).getPath());
    }

    // Return the jsl32.exe or jsl64.exe file depending on the
    // processor's architecture.
    public static File
    findServiceExe(File serverDir)
    throws FileNotFoundException
    {
        String filename = (isWindows64()) ? "jsl64.exe" : "jsl32.exe";

        File serviceExe = newFile(serverDir, "bin", filename);

        if(!serviceExe.isFile()) {
            throw new FileNotFoundException(serviceExe.getPath());
        }

        return serviceExe;
    }

    // ================================================================

    // 64-bit Windows is detected by comparing the ProgramW6432 and
    // ProgramFiles environment variables.

    public static boolean
    isWindows64()
    {
        boolean is64 = false;

        String s = System.getenv("ProgramW6432");
        String t = System.getenv("ProgramFiles");

        // This is true only when both variables are set and equal. A 64-bit process sees
        // ProgramFiles equal to ProgramW6432, while a 32-bit JVM on 64-bit Windows sees the
        // "(x86)" folder and gets false.
        if(s != null && s.equals(t)) {
            is64 = true;
        }

        return is64;
    }

    // ================================================================

    private static double windowsVersion = 0.0;

    /**
     * Examples: Windows XP is 5.1, Windows Vista is 6.0,
     * Windows 7 is 6.1.
     *
     * @return The version number of the current Windows, or -1 if the
     * version number could not be determined.
     */
    public static double
    getWindowsVersion()
    {
		// The result is computed once. 0.0 means not yet computed. Non-Windows or an unparsable
		// os.version is cached as -1. Example: "6.1" gives 6.1.
		if(windowsVersion == 0.0) {

			double d = 0.0;

			if(SystemUtil.IS_WINDOWS) {
				String s = System.getProperty("os.version");

				try {
					if(s != null)
						d = Double.parseDouble(s);
				} catch(NumberFormatException e) {
				}
			}

			// "0.0" means we didn't record anything yet. "-1" we recorded
			// that we have nothing. "d" we recorded the version number.

			if(d == 0) {
				d = -1;
			}

			windowsVersion = d;
		}

		return windowsVersion;
    }

    // ================================================================

    // Builds a file below dir by joining names with the platform's
    // separator.

    public static File
    newFile(File dir, String... names)
    {
	StringBuilder b = new StringBuilder();

	for (int i = 0; i < names.length; ++i) {
	    if (i > 0) {
		b.append(File.separatorChar);
	    }

	    b.append(names[i]);
	}
	
	// Example: newFile(d, "bin", "jre") gives d/bin/jre.
	return new File(dir, b.toString());
    }

    /**
     * Works on files as well as directories. It returns the absolute form and throws IOException
     * with a localized message on the first failed check.
     */
    public static File
    checkFile(File dir, boolean dirExpected, boolean writable)
	throws IOException
    {
	// Make it absolute.

	if (!dir.isAbsolute()) {
	    dir = dir.getAbsoluteFile();
	}

	if (dirExpected) {
	    if (!dir.isDirectory()) {
		throw new IOException(Msg.msg("notADirectory", dir));
	    }
	} else {
	    if (!dir.isFile()) {
		throw new IOException(Msg.msg("notAFile", dir));
	    }
	}

	if (!dir.canRead()) {
	    throw new IOException(Msg.msg("mayNotRead", dir));
	}

	if (writable && !dir.canWrite()) {
	    throw new IOException(Msg.msg("mayNotWrite", dir));
	}

	return dir;
    }

    public static File
    getCanonicalFile(File file)
    {
	try {
	    file = file.getCanonicalFile();
	} catch (IOException e) {
	    // If canonicalization fails, the absolute path is still usable.
	    file = file.getAbsoluteFile();
	}
	
	return file;
    }

    // =========================================================================

    public static String
    freeDiskSpace(File dir)
    {
	String free = "???";
	String total = "???";

	// Climbs to the nearest existing ancestor, so a path not yet created still reports the space
	// on its volume.
	while (dir != null && !dir.isDirectory()) {
	    dir = dir.getParentFile();
	}

	if (dir != null) {
	    long n = FileUtil.getUsableSpace(dir);

	    // Sizes that are not positive are shown as "???".
	    if (n > 0) {
		free = FileUtil.formatFileSize(n);
	    }

	    n = FileUtil.getTotalSpace(dir);

	    if (n > 0) {
		total = FileUtil.formatFileSize(n);
	    }
	}

	return Msg.msg("freeDiskSpace", free, total);
    }
}
