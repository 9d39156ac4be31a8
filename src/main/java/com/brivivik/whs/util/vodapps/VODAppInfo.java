/*
 * Holds one catalog app's title, logo path, store link, and a package name cut from its scheme
 * URL; the scheme URL itself is not kept.
 */
package com.brivivik.whs.util.vodapps;

public class VODAppInfo {

    String _appTitle;
    String _appImageUrl;
    String _appStoreUrl;
    String _appPackageName;

    public VODAppInfo(String title, String imageUrl, String schemeUrl, String storeUrl) {
        _appTitle = title;
        _appImageUrl = imageUrl;
        _appStoreUrl = storeUrl;

        if (schemeUrl.contains(":")) {
            _appPackageName = schemeUrl.substring(0, schemeUrl.indexOf(':'));
        } else {
            _appPackageName = schemeUrl;
        }
    }

    public String getTitle() {
        return _appTitle;
    }

    public String getImageUrl() {
        return _appImageUrl;
    }

    public String getPackageName() {
        return _appPackageName;
    }

    public String getStoreUrl() {
        return _appStoreUrl;
    }
}
