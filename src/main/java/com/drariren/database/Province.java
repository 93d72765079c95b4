/*
 * A province's name and code; only code in this package can build one, as readSeeded does.
 */
package com.drariren.database;

public class Province {
    private String name;
    private String code;

    Province(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
