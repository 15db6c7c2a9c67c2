/*
 * Starts or stops the server in one of two ways: as a Windows service through "net start" or "net
 * stop" with the product's short name, or by running start.jar from the server directory with the
 * located Java executable. exec accepts a single "start" or "stop" argument and returns false for
 * anything else. init decides whether the server is already running by reading STOP.PORT from
 * start.ini and testing whether that port is in use. The Java executable and start.jar are found
 * on first use and kept in fields. A failed lookup is reported through the app and makes the
 * command null, which aborts start or stop.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFrame;

public class Launch
    extends Command
{
    /**
     * Both stay null until serverCommand finds them; a failed lookup leaves them null, so the next
     * call searches again.
     */
    protected File javaExe;
    protected File startJar;

    public
    Launch(App app)
    {
        super(app);
    }
    
    public void
    init()
    {
	try {
	    int stopPort = parseStopPort();
	    boolean serverStarted = NetHelper.isTCPPortInUse(stopPort);
	    app.setServerStarted(serverStarted);
	} catch(Exception e) {
	    // Runtime exceptions get a detailed reason, while other exceptions get only the short
	    // reason.
	    String reason = (e instanceof RuntimeException) ?
		ThrowableUtil.detailedReason(e) :
		ThrowableUtil.reason(e);

	    app.reportError(Msg.msg("unknownServerStatus", reason));
	}
    }

    protected int
    parseStopPort()
    throws IOException
    {
	File startINI = new File(app.getServerDir(), "start.ini");

	if(!startINI.isFile()) {
	    throw new IOException(Msg.msg("missingComponent",
					  startINI, app.getProduct().getProductName()));
	}

	String buf = FileUtil.loadString(startINI);
	String[] lines = StringUtil.split(buf, '\n');

	for(String line : lines) {
	    line = line.trim();

	    if(line.startsWith("STOP.PORT=")) {
		int stopPort = -1;

		try {
		    // Ten characters is the length of "STOP.PORT=", so "STOP.PORT=8079" yields 8079;
		    // unparsable text leaves -1.
		    stopPort = Integer.parseInt(line.substring(10));
		} catch(NumberFormatException e) {
		}

		// The first STOP.PORT line decides: an out-of-range or unparsable value ends the search
		// and leads to the corrupted-component error, without trying later lines.
		if(stopPort < 2 || stopPort > 65535) {
		    break;
		}

		return stopPort;
	    }
	}

	throw new IOException(Msg.msg("corruptedComponent",
				      "STOP.PORT=port", startINI));
    }
    
    // =======================================================================
    // Command
    // =======================================================================

    public boolean
    exec(String[] args)
    {
        if(args.length == 1) {
            String arg = args[0];

            if("start".equals(arg)) {
                return start();
            } else if("stop".equals(arg)) {
                return stop();
            }
        }

        return false; // means wrong usage
    }

    protected boolean
    start()
    {
        boolean succeeded = false;

        // A service is started with executeCommand and no working directory, whereas the server
        // jar is started with startCommand from the server directory.
        if(app.getConfiguration().isNativeService) {
            String cmd = nativeServiceCommand(false);
            
            succeeded = ShellExec.executeCommand(cmd, null, null, null,
                                                 app.getLogName(), // log errors
                                                 app.getDialogParent()); // alert

        } else {
            String cmd = serverCommand(false);

            // Null means java or start.jar was missing, and that has already been reported.
            if(cmd == null)
                return false;

            succeeded = ShellExec.startCommand(cmd, app.getServerDir(),
                                               app.getLogName(), // log errors
                                               app.getDialogParent()); // alert
        }

	if(succeeded) {
	    app.setServerStarted(true);
	    app.showStatus(Msg.msg("serverStarted"));
	    showServerInfo();
	}

        return succeeded;
    }

    protected String
    nativeServiceCommand(boolean stop)
    {
        StringBuilder cmd = new StringBuilder();

        cmd.append("net ");
        cmd.append((stop) ? "stop" : "start");
        cmd.append(" \"");
        cmd.append(app.getProduct().getProductShortName());
        cmd.append('"');

        return cmd.toString();
    }
    
    protected String
    serverCommand(boolean stop)
    {
        StringBuilder cmd = new StringBuilder();

        if(javaExe == null) {
            javaExe = findJavaExe();

            if(javaExe == null)
                return null;
        }

        cmd.append('"');
        cmd.append(javaExe.getPath());
        cmd.append('"');

        if(startJar == null) {
            startJar = findStartJar();

            if(startJar == null)
                return null;
        }

	// A typical result is "<java path>" -Xss2m -Xmx512m -jar "<server dir>/start.jar", with "
	// --stop" added when stopping.
	cmd.append(" -Xss2m").
	    append(" -Xmx512m").
	    append(" -jar \"").
	    append(startJar.getPath()).
	    append('"');

	if(stop) {
            cmd.append(" --stop");
	}

        return cmd.toString();
    }

    protected File
    findJavaExe()
    {
	File serverDir = app.getServerDir();
        File javaExe = null;

	try {
	    javaExe = FileHelper.findJavaExe(serverDir);
	} catch(FileNotFoundException e) {
	    app.reportError(Msg.msg("missingComponent",
				    e.getMessage(), app.getProduct().getProductName()));
	}

        return javaExe;
    }

    protected File
    findStartJar()
    {
	File startJar = new File(app.getServerDir(), "start.jar");

	if(!startJar.isFile()) {
	    app.reportError(Msg.msg("missingComponent",
				    startJar, app.getProduct().getProductName()));
            return null;
	}

        return startJar;
    }

    protected void
    showServerInfo()
    {
	Configuration conf = app.getConfiguration();

	// Compute server URL -- for info.

	StringBuilder buf = new StringBuilder();

	if (conf.isSecureServer) {
	    buf.append("https://");

	    if (conf.isSelfSignedCert) {
		buf.append(conf.selfSignerCN);
	    } else {
		buf.append(NetHelper.getLocalHostName());
	    }
	} else {
	    buf.append("http://").append(NetHelper.getLocalHostName());
	}

	int port = conf.getServerPort();

	if ((conf.isSecureServer && port != Configuration.STANDARD_HTTPS_PORT) ||
	    (!conf.isSecureServer && port != Configuration.STANDARD_HTTP_PORT)) {
	    buf.append(':').append(port);
	}

	// A null message means nothing is logged or shown.
	String msg = app.getProduct().getStartedMessage(buf.toString());

	if (msg != null) {
	    Log log = Log.getLog(app.getLogName());
	    log.info(msg);

            JFrame alertParent = app.getDialogParent();

            // Without a dialog parent the message goes to the console instead of a window.
            if(alertParent != null) {
                StartedInfo.show(alertParent, msg);
            } else {
                ConsoleDialog.reportInfo(msg);
            }
	}
    }

    // -----------------------------------------------------------------------

    protected boolean
    stop()
    {
        String cmd = null;

        if(app.getConfiguration().isNativeService) {
            cmd = nativeServiceCommand(true);
        } else {
            cmd = serverCommand(true);

            if(cmd == null)
                return false;
        }

        // Both modes stop through executeCommand, run in the server directory; in jar mode the
        // stop command is the same java command with --stop added.
        boolean succeeded = ShellExec.executeCommand(cmd, app.getServerDir(), null, null,
                                                     app.getLogName(), // log errors
                                                     app.getDialogParent()); // alert
	if(succeeded) {
	    app.setServerStarted(false);
	    app.showStatus(Msg.msg("serverStopped"));
	}

        return succeeded;
    }
}
