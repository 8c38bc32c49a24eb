/*
 * Stand-in for the node's management framework, not the framework itself: a column of a
 * command's result. Only its name is kept, for the node stand-in to print.
 */
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

public class ColumnInfo {

    private final String name;

    private ColumnInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class Builder {

        private String name;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(ColumnType type) {
            return this;
        }

        public Builder withUniqueIdentifierParameter(String parameter) {
            return this;
        }

        public ColumnInfo build() {
            return new ColumnInfo(name);
        }

        public void reset() {
            name = null;
        }
    }
}
