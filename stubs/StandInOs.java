/*
 * Stand-in launcher: runs the control panel as if on another operating system.
 *
 * A JDK sets up processes, sockets and fonts from os.name, and fails to start
 * processes or open sockets under os.name "Windows 7" on Linux. This launcher
 * lets the JDK set them up for this machine first, then sets os.name (and os.version) to the
 * stand-in values, which SystemUtil and FileHelper read, and calls App.main.
 *
 *     java -cp target/server/bin/control.jar stubs/StandInOs.java "Windows 7" 6.1 [-c] [command]
 */
import java.awt.GraphicsEnvironment;

public class StandInOs {
    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.setReuseAddress(true);
        }
        if (!GraphicsEnvironment.isHeadless()) {
            new javax.swing.JLabel("fonts").getPreferredSize();
        }

        System.setProperty("os.name", args[0]);
        System.setProperty("os.version", args[1]);

        String[] appArgs = new String[args.length - 2];
        System.arraycopy(args, 2, appArgs, 0, appArgs.length);
        com.obdelio.runservlet.control.App.main(appArgs);
    }
}
