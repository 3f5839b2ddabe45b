/*
 * Plain holder for a user session: name, contact, location, tokens, four DisplayField blocks and a
 * list of OrderedUrl entries. It has no Gson annotations and is filled only through setters. A
 * second set of setters at the end forwards generic label, value and style names onto the named
 * fields, so two setters can write the same field and the last call wins.
 */
package app.network.model;

import app.account.DisplayField;
import app.account.OrderedUrl;

import java.util.List;

public class SessionData {

    private String firstName;
    private String lastName;
    private String email;
    private String refreshToken;
    private String phone;
    private String sessionId;
    private String country;

    /**
     * The explicit null matches Java's default for a reference field, so getLanguage returns null
     * until setLanguage or setValue3 runs.
     */
    private String language = null;

    private String city;
    private String zipCode;

    private DisplayField profile;
    private DisplayField account;
    private DisplayField settings;
    private DisplayField wallet;

    private List<OrderedUrl> entries;

    public void setPhone(String value) {
        phone = value;
    }
    public void setZipCode(String value){
        zipCode = value;
    }

    public void setLastName(String value){
        lastName = value;
    }
    public void setLanguage(String value){
        language = value;
    }

    public DisplayField getProfile() {
        return profile;
    }

    public DisplayField getAccount() {
        return account;
    }

    public DisplayField getSettings() {
        return settings;
    }

    public DisplayField getWallet() {
        return wallet;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this session's entries.
     */
    public List<OrderedUrl> getEntries() {
        return entries;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getCountry() {
        return country;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPhone() {
        return phone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLanguage() {
        return language;
    }

    public void setProfile(DisplayField profile) {
        this.profile = profile;
    }

    public void setAccount(DisplayField account) {
        this.account = account;
    }

    public void setSettings(DisplayField settings) {
        this.settings = settings;
    }

    public void setWallet(DisplayField wallet) {
        this.wallet = wallet;
    }

    public void setEntries(List<OrderedUrl> entries) {
        this.entries = entries;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public void setRefreshToken(String value) {
        this.refreshToken = value;
    }

    public void setSessionId (String value) {
        this.sessionId = value;
    }

    /**
     * Each alias below only forwards to a named setter. For example, setThumbnail("abc") followed
     * by getSessionId() returns "abc".
     */
    public void setThumbnail(String value) { setSessionId(value); }
    public void setPrimaryValue(String value) { setRefreshToken(value); }
    /**
     * Labels and values do not each map to a field by number: setLabel1 fills email while
     * setValue1 fills phone, and setLabel2 and setValue2 fill first and last name.
     */
    public void setLabel1(String value) { setEmail(value); }
    public void setValue1(String value) { setPhone(value); }
    public void setLabel2(String value) { setFirstName(value); }
    public void setValue2(String value) { setLastName(value); }
    public void setLabel3(String value) { setCountry(value); }
    public void setValue3(String value) { setLanguage(value); }
    public void setLabel4(String value) { setCity(value); }
    public void setValue4(String value) { setZipCode(value); }
    /**
     * The style aliases do not follow the field order: label 1 maps to profile, 2 to settings, 3
     * to wallet and 4 to account, so getAccount returns what setLabel4Style stored.
     */
    public void setLabel1Style(DisplayField style) { setProfile(style); }
    public void setLabel2Style(DisplayField style) { setSettings(style); }
    public void setLabel3Style(DisplayField style) { setWallet(style); }
    public void setLabel4Style(DisplayField style) { setAccount(style); }
    public void setLinks(List<OrderedUrl> links) { setEntries(links); }
}
