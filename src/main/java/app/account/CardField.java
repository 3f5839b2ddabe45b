/*
 * Describes one field shown or entered on a card. Gson fills it from dashed JSON keys, the
 * ten-argument constructor builds one in code, and the Parcelable pair copies it into and out of a
 * Parcel in one fixed order. compareTo orders fields by editability alone, with null counted as
 * not editable, so sorting a list puts non-editable fields first. Many short methods at the end
 * read or write the same fields as the longer-named accessors, so a value set through one name is
 * visible through the other.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;


public class CardField implements Parcelable, Comparable<CardField>{
    @Expose
    @SerializedName("field-display-info")
    private DisplayField fieldDisplayInfo;
    @Expose
    @SerializedName("field-type")
    private String fieldType;
    @Expose
    @SerializedName("field-label")
    private String fieldLabel;
    @Expose
    @SerializedName("field-tip")
    private String fieldTip;
    @Expose
    @SerializedName("field-key")
    private String fieldKey;
    @Expose
    @SerializedName("field-value")
    private String fieldValue;
    @Expose
    @SerializedName("field-value-visible")
    private Boolean fieldValueVisible;
    @Expose
    @SerializedName("field-editable")
    private Boolean fieldEditable;
    /**
     * A primitive int, so a missing key leaves 0, and the Parcel writes it with a plain writeInt
     * and no presence byte.
     */
    @Expose
    @SerializedName("field-max-length")
    private int fieldMaxLength;
    @Expose
    @SerializedName("field-moderation-required")
    private Boolean fieldModerationRequired;
    @Expose
    @SerializedName("field-required")
    private Boolean fieldRequired;
    @Expose
    @SerializedName("field-visible")
    private Boolean fieldVisible;
    /**
     * Also a plain int. The ten-argument constructor does not set it, so a field built that way
     * has a minimum length of 0.
     */
    @Expose
    @SerializedName("field-min-length")
    private int fieldMinLength;
    @Expose
    @SerializedName("field-source")
    private String fieldSource;
    @Expose
    @SerializedName("field-source-key")
    private String fieldSourceKey;
    @Expose
    @SerializedName("field-disable-deeplink")
    private Boolean fieldDisableDeeplink;
    @Expose
    @SerializedName("field-format")
    private String fieldFormat;


    /**
     * Sets only the ten values given. fieldRequired, fieldVisible, fieldSource, fieldSourceKey,
     * fieldDisableDeeplink and fieldDisplayInfo stay null, and fieldMinLength stays 0. In the
     * argument list, fieldModerationRequired comes before fieldMaxLength.
     */
    public CardField(String fieldType, String fieldLabel, String fieldTip, String fieldKey, String fieldValue, Boolean fieldValueVisible, Boolean fieldEditable, Boolean fieldModerationRequired, int fieldMaxLength, String fieldFormat) {
        this.fieldType = fieldType;
        this.fieldLabel = fieldLabel;
        this.fieldTip = fieldTip;
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
        this.fieldValueVisible = fieldValueVisible;
        this.fieldEditable = fieldEditable;
        this.fieldMaxLength = fieldMaxLength;
        this.fieldModerationRequired = fieldModerationRequired;
        this.fieldFormat=fieldFormat;
    }
    /**
     * Mirrors writeToParcel field for field. The two ints sit between the third and fourth
     * tri-state bytes, so moving either one on only one side misaligns every later read.
     */
    protected CardField(Parcel in) {
        fieldType = in.readString();
        fieldLabel = in.readString();
        fieldTip = in.readString();
        fieldKey = in.readString();
        fieldValue = in.readString();
        byte tmpFieldValueVisible = in.readByte();
        // Each tri-state byte decodes the same way: 2 gives false, 1 gives true and 0 gives null.
        fieldValueVisible = tmpFieldValueVisible == 0 ? null : tmpFieldValueVisible == 1;
        byte tmpFieldEditable = in.readByte();
        fieldEditable = tmpFieldEditable == 0 ? null : tmpFieldEditable == 1;
        byte tmpFieldModerationRequired = in.readByte();
        fieldModerationRequired = tmpFieldModerationRequired == 0 ? null : tmpFieldModerationRequired == 1;
        fieldMaxLength=in.readInt();
        fieldMinLength=in.readInt();
        byte tmpFieldRequired = in.readByte();
        fieldRequired = tmpFieldRequired == 0 ? null : tmpFieldRequired == 1;
        byte tmpFieldVisible=in.readByte();
        fieldVisible = tmpFieldVisible == 0 ?null : tmpFieldVisible == 1;
        fieldSource=in.readString();
        fieldSourceKey=in.readString();
        byte tmpFieldDisableDeeplink=in.readByte();
        fieldDisableDeeplink=tmpFieldDisableDeeplink==0?null:tmpFieldDisableDeeplink==1;
        fieldFormat=in.readString();
    }

    /**
     * Card passes this CREATOR to createTypedArrayList to rebuild its fields and
     * authenticationFields lists.
     */
    public static final Creator<CardField> CREATOR = new Creator<CardField>() {
        @Override
        public CardField createFromParcel(Parcel in) {
            return new CardField(in);
        }

        @Override
        public CardField[] newArray(int size) {
            return new CardField[size];
        }
    };

    public String getFieldLabel() {
        return fieldLabel;
    }

    public int getFieldMaxLength() {
        return fieldMaxLength;
    }

    public int getFieldMinLength() {
        return fieldMinLength;
    }

    public Boolean getFieldModerationRequired() {
        return fieldModerationRequired;
    }

    public Boolean getFieldRequired() {
        return fieldRequired;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public String getFieldSourceKey() {
        return fieldSourceKey;
    }

    public String getFieldTip() {
        return fieldTip;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public Boolean getFieldValueVisible() {
        return fieldValueVisible;
    }

    public Boolean getFieldVisible() {
        return fieldVisible;
    }

    public void setFieldEditable(Boolean fieldEditable) {
        this.fieldEditable = fieldEditable;
    }

    public void setFieldFormat(String fieldFormat) {
        this.fieldFormat = fieldFormat;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setFieldModerationRequired(Boolean fieldModerationRequired) {
        this.fieldModerationRequired = fieldModerationRequired;
    }

    public void setFieldTip(String fieldTip) {
        this.fieldTip = fieldTip;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public DisplayField getFieldDisplayInfo() {
        return fieldDisplayInfo;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Boolean getFieldEditable() {
        return fieldEditable;
    }

    public String getFieldFormat() {
        return fieldFormat;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    // Fields with equal editability compare equal; otherwise editable ones sort after
    @Override
    public int compareTo(CardField cardField) {
        // Null counts as not editable. Example: when this field is null and the other is true,
        // Boolean.compare(false, true) gives -1, so this one sorts first. When both are null or
        // both false the result is 0, and a stable sort such as Collections.sort keeps their
        // original order.
        return Boolean.compare(Boolean.TRUE.equals(fieldEditable), Boolean.TRUE.equals(cardField.fieldEditable));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. Each nullable Boolean
     * takes one byte (0 null, 1 true, 2 false), and each String goes through writeString, which
     * also carries null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fieldType);
        parcel.writeString(fieldLabel);
        parcel.writeString(fieldTip);
        parcel.writeString(fieldKey);
        parcel.writeString(fieldValue);
        parcel.writeByte((byte) (fieldValueVisible == null ? 0 : fieldValueVisible ? 1 : 2));
        parcel.writeByte((byte) (fieldEditable == null ? 0 : fieldEditable ? 1 : 2));
        parcel.writeByte((byte) (fieldModerationRequired == null ? 0 : fieldModerationRequired ? 1 : 2));
        parcel.writeInt(fieldMaxLength);
        parcel.writeInt(fieldMinLength);
        parcel.writeByte((byte) (fieldRequired == null ? 0 : fieldRequired ? 1 : 2));
        parcel.writeByte((byte) (fieldVisible == null ? 0 : fieldVisible ? 1 : 2));
        parcel.writeString(fieldSource);
        parcel.writeString(fieldSourceKey);
        parcel.writeByte((byte) (fieldDisableDeeplink == null ? 0 : fieldDisableDeeplink ? 1 : 2));
        parcel.writeString(fieldFormat);
    }

    public String getKey() { return fieldKey; }
    public String getType() { return fieldType; }
    public String getFormat() { return fieldFormat; }
    public String getDateFormat() { return fieldFormat; }
    public String getLabel() { return fieldLabel; }
    public String getValue() { return fieldValue; }
    public DisplayField getStyle() { return fieldDisplayInfo; }
    public Boolean getShowValue() { return fieldValueVisible; }
    /**
     * Returns the nullable Boolean; unboxing it in a condition throws NullPointerException when
     * "field-visible" was absent.
     */
    public Boolean isVisible() { return fieldVisible; }
    public Boolean isEditable() { return fieldEditable; }
    public Boolean getRequired() { return fieldRequired; }
    public Boolean isMandatory() { return fieldRequired; }
    public String getSource() { return fieldSource; }
    public String getSourceKey() { return fieldSourceKey; }
    public int getMinLength() { return fieldMinLength; }
    /**
     * These setters change the same fields as the setFieldX methods above; setHint, for example,
     * writes fieldTip.
     */
    public void setKey(String key) { this.fieldKey = key; }
    public void setLabel(String label) { this.fieldLabel = label; }
    public void setHint(String hint) { this.fieldTip = hint; }
    public void setValue(String value) { this.fieldValue = value; }
    /**
     * Takes a primitive, so setEditable and setMandatory can store only true or false, never null,
     * unlike setFieldEditable.
     */
    public void setEditable(boolean editable) { this.fieldEditable = editable; }
    public void setMandatory(boolean mandatory) { this.fieldRequired = mandatory; }
    public void setRequired(Boolean required) { this.fieldModerationRequired = required; }
    public Boolean getApproved() { return fieldModerationRequired; }
}
