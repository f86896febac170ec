/*
 * Data holder describing an app release: download URL, app name, build number, release date, notes
 * and version string, each with a bare getter and setter.
 */
package com.evnelix.api.net.bean;

public class VersionBean {
    private String apkUrl;
    private String app;
    /**
     * The only numeric field, so an unset build number reads as 0 where the String fields read as
     * null.
     */
    private int buildNumber;
    /**
     * The release date stays a raw String; nothing here parses it or checks its format.
     */
    private String releaseDate;
    private String releaseNotes;
    private String version;

    public String getApkUrl() {
        return apkUrl;
    }

    public String getApp() {
        return app;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public String getVersion() {
        return version;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
