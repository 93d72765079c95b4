/*
 * A state's name and code, built only within this package from rows of the state table.
 */
package com.drariren.database;

public class State {
    private String name;
    private String code;

    State(String name, String code) {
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
