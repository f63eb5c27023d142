/*
 * A chained builder fills one map with column-to-itself entries; adding a column twice keeps a
 * single entry.
 */
package com.galdador.android.liquidlife.db;

import java.util.HashMap;

/**
 * A query projection that maps each column to itself.
 */
public class ProjectionMap extends HashMap<String, String> {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ProjectionMap mMap = new ProjectionMap();

        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        /**
         * Returns the builder's own map, not a copy, so later add calls still change it.
         */
        public ProjectionMap build() {
            return mMap;
        }
    }
}
