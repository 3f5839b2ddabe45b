/*
 * Holds one key, type and value triple of a card as strings, which Gson reads and writes under the
 * hyphenated JSON names. The short getKey/setKey, getType/setType and getValue/setValue pairs read
 * and write the same three fields as the long-named accessors, so either set can be used.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardField {

    @Expose
    @SerializedName("field-key")
    private String fieldKey;

    @Expose
    @SerializedName("field-type")
    private String fieldType;

    @Expose
    @SerializedName("field-value")
    private String fieldValue;

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setKey(String key) { setFieldKey(key); }

    public void setType(String type) { setFieldType(type); }

    public void setValue(String value) { setFieldValue(value); }

    public String getKey() { return fieldKey; }

    public String getType() { return fieldType; }

    public String getValue() { return fieldValue; }
}
