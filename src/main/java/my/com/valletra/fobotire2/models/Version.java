/*
 * Holds an Android version string and two flags; only the version string has a getter.
 */
package my.com.valletra.fobotire2.models;

public class Version {
    private String android_version;
    private boolean production__review;
    private boolean stagin__review;

    public String getAndroid_version() {
        return this.android_version;
    }
}
