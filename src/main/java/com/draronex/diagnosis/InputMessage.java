/*
 * Serializable description of an input form: a title, a prompt and fields. Each field has a
 * FieldType kind, default values, a chosen value, label text and required and enabled flags.
 */
package com.draronex.diagnosis;

import java.io.Serializable;

public class InputMessage implements Serializable {
    public String title;
    public String prompt;
    public InputField[] fields;

    public static enum FieldType {
        TEXT,
        HEX,
        NUMERIC,
        NUMERICANDCHARACTER,
        LIST,
        CHECKBOX
    }

    public static class InputField implements Serializable {
        public String[] defaultValue;
        public String selectedValue;
        public String fieldText;
        public FieldType fieldType;
        public boolean isRequired;
        public boolean enabled;
    }
}
