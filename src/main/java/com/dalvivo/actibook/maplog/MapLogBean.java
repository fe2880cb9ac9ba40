/*
 * A log event that Gson turns into one Kinesis record's JSON. It is Serializable so it can travel
 * in a Bundle under "data"; Params holds category, action, label and an optional value.
 */
package com.dalvivo.actibook.maplog;

import java.io.Serializable;

public class MapLogBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String product;
    public String book;
    public String code;
    public Params params;

    public MapLogBean(String book, String code, Params params) {
        // Fills product with "actibook".
        this("actibook", book, code, params);
    }

    public MapLogBean(String product, String book, String code, Params params) {
        this.product = product;
        this.book = book;
        this.code = code;
        this.params = params;
    }

    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;
        public String category;
        public String action;
        public String label;
        public String value;

        /**
         * Leaves value null; the senders' Gson uses serializeNulls, so the JSON still has a value
         * key set to null.
         */
        public Params(String category, String action, String label) {
            this(category, action, label, null);
        }

        public Params(String category, String action, String label, String value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }
}
