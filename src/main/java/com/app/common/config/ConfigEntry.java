package com.app.common.config;

/**
 * One entry of a configuration file: a word and the name of the
 * line that listed it.
 */
public class ConfigEntry {

    private String name;
    private String word;

    public ConfigEntry(String name, String word) {
        this.name = name;
        this.word = word;
    }

    /** The name that the line gives to its words. */
    public String getValue() {
        return name;
    }

    public String toString() {
        return word + " " + name;
    }
}
