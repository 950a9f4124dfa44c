package com.inet.html.handler;

import java.io.File;

import javax.swing.text.Document;

/**
 * Handles files that are pasted or dropped into an editor, before the editor inserts them itself. It is set at the
 * editor as client property with the simple name of this interface as key.
 */
public interface PasteFileHandler {

    /**
     * Handle a pasted or dropped file.
     *
     * @param file the file
     * @param doc the document of the editor
     * @return true if the file was handled and the editor shall not insert it; false to let the editor insert it
     */
    boolean handlePaste( File file, Document doc );
}
