package com.uservoice.uservoicesdk.bean;

/**
 * A file sent with a ticket; data is the Base64 of its bytes.
 */
public class LocalAttachment {

    private String fileName;
    private String contentType;
    private String data;

    public LocalAttachment(String fileName, String contentType, String data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public String getFileName() { return fileName; }

    public String getContentType() { return contentType; }

    public String getData() { return data; }
}
