package net.oblazo.pushsdk.model;

/**
 * External app given by the server: its package name and its id.
 */
public class ExternalAppModel {
    private String appPackage;
    private String appID;

    public ExternalAppModel(String appPackage, String appID) {
        this.appPackage = appPackage;
        this.appID = appID;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppID() {
        return appID;
    }
}
