package com.obdelio.runservlet.control;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/*package-private*/ final class StartedInfo {
    /**
     * The parent serves both as the dialog anchor and as the component handed to the clipboard
     * helper.
     */
    public static void show(Component parent, String info) {
        JEditorPane editor = new JEditorPane();
        HTMLEditorKit kit = (HTMLEditorKit)
            editor.getEditorKitForContentType("text/html");
        kit.getStyleSheet().addRule(
            "body { font-family: sans-serif; font-size: 12pt; }");
        editor.setEditorKit(kit);
        editor.setEditable(false);
        editor.addHyperlinkListener(new CopyLinkToClipboard(parent));
        
        String html = toHTML(info);
        try {
            editor.read(new StringReader(html), null);
        } catch (IOException ex) {
            // ignore
        }
        
        // The size is estimated in characters, then scaled to pixels: with a longest line of 40
        // characters and 3 lines, the pane gets 60 x-widths by 5 line heights.
        Dimension size = new Dimension();
        {
            String[] lines = StringUtil.split(info, '\n');
            
            size.height = lines.length;
            size.width = 0;
            for (String line : lines) {
                if (line.length() > size.width) {
                    size.width = line.length();
                }
            }
            
            size.width += 20;
            size.height += 2;
        
            FontMetrics fontMetrics = editor.getFontMetrics(
                editor.getFont());
            
            size.width *= fontMetrics.charWidth('x');
            size.height *= fontMetrics.getHeight();
        }
        
        JScrollPane pane = new JScrollPane(editor);
        pane.setPreferredSize(size);
        // Scrolls to the top-left corner so the dialog opens at the start of the text.
        editor.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        
        JOptionPane.showMessageDialog(
            AWTUtil.getDialogAnchor(parent),
            pane,
            Msg.msg("info"), JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Alternates between escaping plain text and emitting a link block for each address, with
     * begin marking the first character not yet written.
     */
    private static String toHTML(String info) {
        StringBuilder buf = new StringBuilder();
        int len = info.length();
        
        int begin = 0;
        for (;;) {
            int i = info.indexOf("http://", begin);
            int secure = info.indexOf("https://", begin);
            if (secure >= 0 && secure < i) {
                i = secure;
            }
            if (i < 0) {
                i = secure;
                // No address remains, so the tail is escaped and the loop ends; begin == len means
                // nothing is left.
                if (i < 0) {
                    if (begin < len) {
                        XMLText.escapeXML(info.substring(begin), buf);
                    }
                    break;
                }
            }
            
            if (i > begin) {
                XMLText.escapeXML(info.substring(begin, i), buf);
            }
            
            begin = i;
            
            // An address runs up to the next whitespace character or the end of the text.
            for (; i < len; ++i) {
                if (Character.isWhitespace(info.charAt(i))) {
                    break;
                }
            }
            
            buf.append("<tt>");
            
            String url = info.substring(begin, i);
            XMLText.escapeXML(url, buf);
            
            buf.append("</tt> [ <small><a href=\"");
            XMLText.escapeXML(url, buf);
            buf.append("\"><img border=\"0\" src=\"");
            {
                // The copy icon is a resource located next to this class, referenced by its
                // external URL form.
                String src = StartedInfo.class.getResource("copy.png").
                    toExternalForm();
                XMLText.escapeXML(src, buf);
            }
            buf.append("\" width=\"14\" height=\"14\">&nbsp;&nbsp;");
            XMLText.escapeXML(Msg.msg("copy"), buf);
            buf.append("</a></small> ]");
            
            // Resumes at the whitespace that ended the address, so that character is escaped with
            // the following plain text.
            begin = i;
        }
        
        // Newlines become line breaks only after escaping, so the inserted tags are not escaped
        // themselves.
        String text = StringUtil.replaceAll(
            buf.toString(), "\n", "<br>\n");
        
        StringBuilder html = new StringBuilder();
        
        html.append("<html><body>\n");
        html.append(text);
        html.append("</body></html>\n");
        
        return html.toString();
    }
    
    private static class CopyLinkToClipboard implements HyperlinkListener {
        private final Component component;
        
        public CopyLinkToClipboard(Component component) {
            this.component = component;
        }
        
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks copy; hover events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The href attribute holds the URL to be copied.
                Clipboard.put(component, e.getDescription());
            }
        }
    }
}
