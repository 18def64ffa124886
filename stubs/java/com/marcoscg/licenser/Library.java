/*
 * Stands in for the Licenser library's Library (com.marcoscg.licenser), which no package registry
 * serves: one entry of the licence dialog. See LicenserDialog here.
 */
package com.marcoscg.licenser;

public class Library {

    private final String name;
    private final String url;
    private final License license;

    public Library(String name, String url, License license) {
        this.name = name;
        this.url = url;
        this.license = license;
    }

    String getName() {
        return name;
    }

    String getUrl() {
        return url;
    }

    License getLicense() {
        return license;
    }
}
