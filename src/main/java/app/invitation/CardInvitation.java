/*
 * Gson model of one card invitation, filled from the server's JSON and written back under the same
 * hyphenated keys. Each key maps to one private field through @SerializedName. Several fields have
 * a second getter under another name that returns the same field, so both readers always see the
 * same value. Dates stay as the text the server sent and are never parsed here.
 */
package app.invitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An invitation to add a card from an institution, as listed by the server and stored in the
 * card-invitation table. The invitation list names some values differently (institute name,
 * invited date, url, reference id); those getters read the same fields.
 */
public class CardInvitation {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("template-id")
    private String templateId;
    @Expose
    @SerializedName("institution-name")
    private String institutionName;
    @Expose
    @SerializedName("institution-id")
    private String institutionId;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("link")
    private String link;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Kept as the raw string, so any comparison or sorting by date must parse it first, in
     * whatever format the server uses.
     */
    @Expose
    @SerializedName("sent-on")
    private String sentOn;
    @Expose
    @SerializedName("expiration-date")
    private String expirationDate;
    @Expose
    @SerializedName("region")
    private String region;
    /**
     * Typed as Object, so a plain Gson reads a JSON object here into a LinkedTreeMap, an array
     * into a List and a number into a Double; callers must check the type before they cast.
     */
    @Expose
    @SerializedName("meta")
    private Object meta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the same field as getId, so setId changes both.
     */
    public String getInvitationId() {
        return id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Reads templateId, not id: the reference id and the template id are one value.
     */
    public String getReferenceId() {
        return templateId;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public String getInstituteName() {
        return institutionName;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUrl() {
        return link;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSentOn() {
        return sentOn;
    }

    public void setSentOn(String sentOn) {
        this.sentOn = sentOn;
    }

    public String getInvitedDate() {
        return sentOn;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Object getMeta() {
        return meta;
    }

    public void setMeta(Object meta) {
        this.meta = meta;
    }
}
