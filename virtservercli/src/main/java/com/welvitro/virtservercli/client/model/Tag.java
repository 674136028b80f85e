package com.welvitro.virtservercli.client.model;

/**
 * A deployment tag, sent to the server as {"name": ...}.
 */
public class Tag {
    private String name;

    public Tag name(String name) {
        this.name = name;
        return this;
    }
}
