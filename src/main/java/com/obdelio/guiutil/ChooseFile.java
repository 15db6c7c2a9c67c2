package com.obdelio.guiutil;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File choosers in one call.
 */
public final class ChooseFile
{
    private ChooseFile()
    {
    }

    /**
     * Lets the user choose an existing file.
     *
     * @param start the file or directory first shown; may be null
     * @param filter the files listed; null for all
     * @return the chosen file, or null if cancelled.
     */
    public static File chooseOpenFile(Component parent, File start,
                                      FileFilter filter)
    {
        JFileChooser chooser = new JFileChooser();
        if (start != null) {
            if (start.isDirectory()) {
                chooser.setCurrentDirectory(start);
            } else {
                chooser.setSelectedFile(start);
            }
        }
        if (filter != null) {
            chooser.setFileFilter(filter);
        }

        if (chooser.showOpenDialog(AWTUtil.getDialogAnchor(parent)) !=
            JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
}
