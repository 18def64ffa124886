/*
 * Stands in for the Licenser library's License (com.marcoscg.licenser), which no package registry
 * serves: the licences the app names, with the title the dialog shows. See LicenserDialog here.
 */
package com.marcoscg.licenser;

public enum License {
    APACHE("Apache License 2.0"),
    MIT("MIT License");

    private final String name;

    License(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
