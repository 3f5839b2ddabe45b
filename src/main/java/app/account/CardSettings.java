/*
 * Each nested class mirrors one level of the JSON path, and a missing level deserializes to null.
 * A reader must therefore null-check getAccount and getAccountInfo before reaching the flag.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card's "settings" object; the app reads only account.account-info.edit-account-info.
 */
public class CardSettings {
    @Expose
    @SerializedName("account")
    private Account account;

    public Account getAccount() { return account; }

    public static class Account {
        @Expose
        @SerializedName("account-info")
        private AccountInfo accountInfo;

        public AccountInfo getAccountInfo() { return accountInfo; }
    }

    public static class AccountInfo {
        @Expose
        @SerializedName("edit-account-info")
        private Boolean editAccountInfo;

        /**
         * A Boolean, so a missing key reads as null, which is not the same as false.
         */
        public Boolean getEditAccountInfo() { return editAccountInfo; }
    }
}
