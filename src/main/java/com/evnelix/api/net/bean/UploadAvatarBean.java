/*
 * Holds the file path string of an avatar upload, read and set directly.
 */
package com.evnelix.api.net.bean;

public class UploadAvatarBean {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
