/*
 * Plain holder for one country entry. Every field is a String, minDigits included, so a caller
 * that compares a phone number's length must parse it first.
 */
package app.model;

/**
 * One entry of the country list read from countries.json; sortLetter is the upper-case first
 * letter used to group the picker's rows.
 */
public class Country {

    private String name;
    private String code;
    private String dialCode;
    private String flagIcon;
    /**
     * Kept as text: "8" must be parsed before it can be compared with a digit count.
     */
    private String minDigits;
    private String zipType;
    private String sortLetter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    /**
     * flagIcon and zipType only have setters, so nothing here reads them back.
     */
    public void setFlagIcon(String flagIcon) {
        this.flagIcon = flagIcon;
    }

    public String getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(String minDigits) {
        this.minDigits = minDigits;
    }

    public void setZipType(String zipType) {
        this.zipType = zipType;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
