package net.mivitia.amd.businessobjects;

public class APK {
    private String name;
    private String apkname;
    private String URL;
    private String icon;
    private String version;
    private String lastupdated;
    private String description;

    public APK(String name, String apkname, String URL, String icon, String version, String lastupdated, String description) {
        this.name = name;
        this.apkname = apkname;
        this.URL = URL;
        this.icon = icon;
        this.version = version;
        this.lastupdated = lastupdated;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getApkname() {
        return apkname;
    }

    public void setApkname(String apkname) {
        this.apkname = apkname;
    }

    public String getURL() {
        return URL;
    }

    public String getIcon() {
        return icon;
    }

    public String getVersion() {
        return version;
    }

    public String getLastupdated() {
        return lastupdated;
    }

    public String getDescription() {
        return description;
    }
}
