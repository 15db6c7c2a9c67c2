/*
 * Last configuration step: shows the whole Configuration as read-only HTML for review and, on the
 * console, asks for OK or Cancel. Its nextStep of "" marks the end of the step chain.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.XMLText;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class ConfirmStep extends ConfigureStep {
    public static final String ID = "confirm";
    
    protected JEditorPane htmlPane;
    
    public ConfirmStep(App app, Configuration configuration) {
        super(app, ID, configuration);
    }

    /**
     * The body style rule is added to the kit's style sheet before the kit is installed on the
     * pane.
     */
    public JScrollPane createForm() {
        htmlPane = new JEditorPane();

        HTMLEditorKit kit = (HTMLEditorKit) htmlPane.getEditorKitForContentType("text/html");
        StyleSheet styleSheet = kit.getStyleSheet();
        styleSheet.addRule("body { font-family: sans-serif; font-size: 12pt; }");
        htmlPane.setEditorKit(kit);
        htmlPane.setEditable(false);

        return new JScrollPane(htmlPane);
    }
    
    /**
     * Rebuilt each time the screen is shown, so the summary reflects the latest edits to the
     * shared Configuration.
     */
    public void fillForm() {
        StringBuilder text = new StringBuilder();

        configuration.toHTML1(text);
        configuration.toHTML2(text);

        boolean canWrite = true;

        File	etcDir = new File(app.getServerDir(), "etc");
        File	controlFile = new File(etcDir, "control.properties");
        
        // A missing etc directory or control file does not trigger the warning; only one that
        // exists but cannot be written does.
        if ((etcDir.exists() && !etcDir.canWrite()) ||
            (controlFile.exists() && !controlFile.canWrite())) {
            canWrite = false;
        }

        // Warn that the configuration file cannot be written.
        if (!canWrite) {
            Configuration.appendMsg(text, "configSaveFile");
            text.append("<br>\n");
            XMLText.escapeXML(controlFile.getPath(), text);
            text.append("<br>\n");
            Configuration.appendAdminPrivilegesNotice(text);
        }
        
        configuration.toHTML3(text);
        
        try {
            htmlPane.read(new StringReader(text.toString()), null);
        } catch (IOException ignored) {
        }

        // If too long, scroll to first line.
        htmlPane.scrollRectToVisible(
              new Rectangle(0, 0, 10, 10));
    }

    // "" because this is the last step.
    public String nextStep() {
        return "";
    }

    public String promptUser() {
        // The default is TRUE, so an empty line means OK and returns "" to start configuring;
        // Cancel or end of input returns null to quit.
        if (ConsoleDialog.okCancel(Msg.msg("confirmConfigure"),
              Boolean.TRUE) == Boolean.TRUE) {
            return "";
        } else {
            return null;
        }
    }
}
