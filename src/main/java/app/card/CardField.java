package app.card;

import json.ApiField;
import json.ApiKey;

public class CardField {

    @ApiField
    @ApiKey("field-key")
    private String fieldKey;

    @ApiField
    @ApiKey("field-type")
    private String fieldType;

    @ApiField
    @ApiKey("field-value")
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
}
