/*
 * Mutable settings for one AppUpdater download: source URL, target folder, file name and
 * notification icon resource. Fields start null or 0, and AppUpdater reads them without checks, so
 * every one must be set before start().
 */
package com.torranix.tsgd.update;

public class UpdateConfig {
    private String url;
    private String path;
    private String filename;
    private int notificationIcon;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }
}
