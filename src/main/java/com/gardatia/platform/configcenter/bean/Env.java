package com.gardatia.platform.configcenter.bean;

/**
 * @Description: The environments a configuration can belong to; the name is the path prefix of every node
 */
public enum Env {
    DEV("/dev"),
    TEST("/test"),
    INTE("/inte"),
    MONI("/moni"),
    PROD("/prod");

    private final String name;

    Env(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
