/*
 * Holds what one file part of a multipart body needs: a fixed file name, the file whose bytes are
 * sent, and a content type that stays application/octet-stream unless setMimeType replaces it.
 */
package app.document;

import java.io.File;

/**
 * One file part of a MultipartRequest: the file name sent to the server, the file and its type.
 */
public class FilePart {

    private final String fileName;
    /**
     * Must be set before the request body is built, because MultipartRequest reads this file
     * through its path.
     */
    private File file;
    private String mimeType = "application/octet-stream";

    public FilePart(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
