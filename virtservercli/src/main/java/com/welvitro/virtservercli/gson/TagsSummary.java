package com.welvitro.virtservercli.gson;

import java.util.Objects;

/**
 * A tag in the deployment listing. Two tags are equal when their names are.
 */
public class TagsSummary {
    public String name;

    public TagsSummary(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TagsSummary && Objects.equals(name, ((TagsSummary) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
