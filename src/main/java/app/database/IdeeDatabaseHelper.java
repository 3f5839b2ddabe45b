/*
 * Stores the app's local data in an encrypted SQLCipher database: a user profile per region,
 * cards, card field JSON, devices, push notifications, card invitations, cached card and barcode
 * images, SSO entries and regions. A single shared helper comes from getInstance, which opens the
 * database with a passphrase read from shared preferences. The data methods reach the database
 * through that static instance's getReadableDatabase or getWritableDatabase. Readers run a query,
 * copy each cursor row into a model object and close the cursor; writers build ContentValues and
 * insert, often replacing on a unique key. Most methods catch every exception and return a
 * default, and onUpgrade drops all tables before rebuilding them.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbedex.dorbedex.Id123Application;

import app.account.DeviceInfo;
import app.account.UserProfile;

import app.util.AppUtils;
import app.util.TextCapitalizer;

import app.account.Card;

import app.account.SharedPreferenceData;

import com.google.gson.Gson;

import com.google.gson.JsonArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;

import app.util.ErrorLogger;

import api.regions.Region;
import api.regions.Domains;
import notification.PushNotification;
import app.invitation.CardInvitation;
import com.google.gson.reflect.TypeToken;

/**
 * Extends SQLCipher's SQLiteOpenHelper at schema version 37. The data methods call the static
 * instance, not this, so getInstance must have run before any of them is used.
 */
public class IdeeDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name passed to the superclass and used to locate dbFile. Changing it points the
     * helper at a new, empty database file.
     */
    public static String dbName = "iDee.db";
    /**
     * Set only once, on the first getInstance call, from context.getDatabasePath(dbName). It stays
     * null until then.
     */
    public static File dbFile;
    /**
     * Read once in the constructor from the "DBPassPhrase" shared preference and passed to every
     * database open. A different value could not open a file encrypted with the earlier one.
     */
    public final String passPhrase;


    /**
     * The one helper built by getInstance. Data methods open the database through this field, so a
     * helper built directly with the constructor still reads and writes through this shared
     * object.
     */
    private static IdeeDatabaseHelper instance;



    /**
     * Synchronized so that two threads calling at the same time cannot each build a helper. Only
     * the first call uses its context; later calls return the stored object and ignore their
     * argument.
     */
    public static synchronized IdeeDatabaseHelper getInstance(Context context){
        if(instance == null){
            // Loads SQLCipher's native libraries. This must come before the helper is built and
            // any encrypted database is opened.
            SQLiteDatabase.loadLibs(context);
            instance = new IdeeDatabaseHelper(context);
            // Resolves the database file path after the helper exists. dbFile is never updated on
            // later calls.
            dbFile = context.getDatabasePath(dbName);
        }
        return instance;
    }

    /**
     * Passes the name and schema version 37 to SQLiteOpenHelper with no cursor factory. The
     * database is opened lazily on the first getReadableDatabase or getWritableDatabase call, not
     * here.
     */
    public IdeeDatabaseHelper(Context context) {
        super(context, dbName, null, 37);
        // Reads the passphrase through the preference helper with the given context. It is fixed
        // for the life of this object.
        passPhrase = new SharedPreferenceData().getString(context, "DBPassPhrase");
    }


    /**
     * Comparators used for ordering and for de-duplicating through a TreeSet;
     * entries that compare as 0 are kept only once in the set.
     */
    private static int compareStringsIgnoreCase(Object o1, Object o2){
        // Casts both arguments to String; any other type throws ClassCastException. Strings that
        // differ only in letter case compare as 0.
        return ((String)o1).compareToIgnoreCase((String)o2);
    }

    /**
     * Orders cards by card id ignoring case. getCardsFromJson uses it to drop repeats. A card with
     * a null id throws NullPointerException inside compareToIgnoreCase, and the caller's catch
     * then handles it.
     */
    private static int compareCardIds(Object o1, Object o2){
        return ((Card)o1).getCardId().compareToIgnoreCase(((Card)o2).getCardId());
    }
    /**
     * Orders cards by lastUpdated descending, using String.compareTo on the stored text. For
     * example "b" and "a" sort as "b" then "a". A null on either side returns 0, so that pair
     * counts as a tie.
     */
    private static int compareCardsByUpdate(Card card1,Card card2){
        if(card2.getLastUpdated() == null || card1.getLastUpdated() == null) return 0;
        return card2.getLastUpdated().compareTo(card1.getLastUpdated());
    }
    /**
     * Orders cards by id ignoring case, with null ids first. getCards passes only cards with an id
     * to its TreeSet, so cards with a null id are all kept.
     */
    private static int compareCardIdsNullSafe(Object o1, Object o2){
        String id1 = ((Card)o1).getCardId();
        String id2 = ((Card)o2).getCardId();
        // Trace of the null branch: null against "x" gives -1, "x" against null gives 1, and null
        // against null gives 0. Null ids therefore sort before any id.
        if (id1 == null || id2 == null) return id1 == null ? (id2 == null ? 0 : -1) : 1;
        return id1.compareToIgnoreCase(id2);
    }
    /**
     * Same descending lastUpdated order as compareCardsByUpdate, with ties for nulls. getCardById
     * sorts with it.
     */
    private static int compareCardsByUpdateOrder(Card t1, Card t2) {
        if(t2.getLastUpdated() == null || t1.getLastUpdated() == null) return 0;
        return t2.getLastUpdated().compareTo(t1.getLastUpdated());
    }
    /**
     * Same descending lastUpdated order with ties for nulls. getCardByTempId sorts with it.
     */
    private static int compareCardsByUpdateRecent(Card t1, Card t2) {
        if(t2.getLastUpdated() == null || t1.getLastUpdated() == null) return 0;
        return t2.getLastUpdated().compareTo(t1.getLastUpdated());
    }

    /**
     * Orders devices by their registered text, descending, so the greater string comes first. A
     * null registered value on either side returns 0.
     */
    private static int compareDevicesByRegistration(DeviceInfo d1, DeviceInfo d2) {
        if(d2.getRegistered() == null || d1.getRegistered() == null) return 0;
        return d2.getRegistered().compareTo(d1.getRegistered());
    }

    /**
     * Returns the devices stored for one region, ordered by registration text with the greatest
     * first. If the query fails, the exception is swallowed and the list built so far, possibly
     * empty, is returned.
     */
    public ArrayList<DeviceInfo> getDevicesByRegion(String region){
        ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardDeviceInfo where region = ?";
            // The region is bound as a parameter. A region with no rows gives an empty list.
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setMake(cursor.getString(cursor.getColumnIndex("device_make")));
                    deviceInfo.setModel(cursor.getString(cursor.getColumnIndex("device_model")));
                    deviceInfo.setType(cursor.getString(cursor.getColumnIndex("device_type")));
                    deviceInfo.setRegistered(cursor.getString(cursor.getColumnIndex("device_registered")));
                    deviceInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                    deviceInfos.add(deviceInfo);
                    // The list is re-sorted after each row is added, so the final order equals a
                    // single sort after the loop.
                    Collections.sort(deviceInfos,(t1,t2)->compareDevicesByRegistration(t1,t2));
                    cursor.moveToNext();
                }
            }
            // Closes the cursor before returning. On an exception thrown before this step, the
            // cursor is not closed here.
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return deviceInfos;
    }


    /**
     * Counts device rows across all regions. count(*) returns exactly one row, so the loop reads
     * that single value. Any failure is logged and 0 is returned.
     */
    public int countDevices(){
        int count = 0;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select count(*) from iDeeDashboardDeviceInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    count = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        return count;
    }

    /**
     * Reads every user row ordered by region ascending and keeps the last one, so it returns the
     * greatest region value in SQLite text order. For example, regions "CA" and "US" give "US".
     * With no users it returns "", and errors are swallowed.
     */
    public String getLastRegion(){
        String region ="";
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select region from iDeeDashboardUserInfo ORDER BY region";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    region = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return region;
    }

    /**
     * Returns one region's notifications ordered by notification_send_at descending, comparing the
     * stored text. Errors are swallowed and the partly filled list is returned.
     */
    public ArrayList<PushNotification> getNotifications(String region){
        String sql = "select * from iDeeDashboardNotificationInfo where region = ? ORDER by notification_send_at desc";

        ArrayList<PushNotification> pushNotifications = new ArrayList<PushNotification>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    PushNotification pushNotification = new PushNotification();
                    pushNotification.setId(cursor.getString(cursor.getColumnIndex("notification_id")));
                    pushNotification.setTitle(cursor.getString(cursor.getColumnIndex("notification_title")));
                    pushNotification.setMessage(cursor.getString(cursor.getColumnIndex("notification_message")));
                    pushNotification.setFullMessage(cursor.getString(cursor.getColumnIndex("notification_full_message")));
                    pushNotification.setViewUrlOption(cursor.getString(cursor.getColumnIndex("notification_view_url_option")));
                    pushNotification.setRedirectUrl(cursor.getString(cursor.getColumnIndex("notification_redirect_url")));
                    // The second setRead below overwrites this one, so the returned read state
                    // comes from notification_read_local. That is the column markNotificationRead
                    // changes.
                    pushNotification.setRead(cursor.getString(cursor.getColumnIndex("notification_read")));
                    pushNotification.setRead(cursor.getString(cursor.getColumnIndex("notification_read_local")));
                    pushNotification.setSentAt(cursor.getString(cursor.getColumnIndex("notification_send_at")));
                    pushNotification.setReadAt(cursor.getString(cursor.getColumnIndex("notification_read_at")));
                    pushNotification.setMedia(cursor.getString(cursor.getColumnIndex("notification_media")));
                    // Each row becomes a new PushNotification, so the list keeps the query's
                    // order.
                    pushNotifications.add(pushNotification);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){

        }
        return pushNotifications;
    }

    /**
     * Looks up one region by abbreviation. It returns null for a null or empty argument, and also
     * when no row matches.
     */
    public Region getRegionByAbbr(String regionAbbr) {
        if (AppUtils.isNullOrEmpty(regionAbbr)) return null;
        Region region = null;
        // The database is opened before the try. Unlike the other readers, a failure to open
        // reaches the caller instead of being logged.
        SQLiteDatabase db = this.instance.getReadableDatabase(this.passPhrase);
        if (regionAbbr == null) {
            return region;
        }
        String query = "select * from iDeeRegion WHERE abbr = ?";
        try {
            Cursor cursor = db.rawQuery(query, new String[]{regionAbbr});
            // abbr is the primary key of iDeeRegion, so at most one row matches. Each row found
            // still replaces region, so the last one read wins.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    region = new Region();
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // Domains is built with the web domain first and the API domain second, which
                    // is the reverse of the column order in saveRegions.
                    region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")), cursor.getString(cursor.getColumnIndex("api_domain"))));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return region;
    }

    /**
     * Looks up a region by its name column, which has no unique constraint. If several rows share
     * the name, the last row read is returned. It returns null when none match or on any error.
     */
    public Region getRegionByName(String regionName){
        String sql = "select * from iDeeRegion WHERE name = ?";
        Region region=null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            Cursor cursor = db.rawQuery(sql,new String[] {regionName});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    region = new Region();
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")),cursor.getString(cursor.getColumnIndex("api_domain"))));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return region;
    }

    /**
     * Returns every stored region in the order the query yields them. Errors are swallowed,
     * leaving the list built so far.
     */
    public ArrayList<Region> getRegions(){
        ArrayList<Region> regions = new ArrayList<Region>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeRegion";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Region region = new Region();
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")),cursor.getString(cursor.getColumnIndex("api_domain"))));
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    regions.add(region);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return regions;
    }

    /**
     * Fetches the regions whose abbreviations are in the list, using an IN clause with one bound
     * placeholder per entry. A null list returns an empty result without touching the database.
     * Result order follows the query, not the argument list.
     */
    public ArrayList<Region> getRegionsByAbbrs(ArrayList<String> regionAbbrs){
        ArrayList<Region> regions = new ArrayList<Region>();

        if(regionAbbrs!=null){
            try{
                StringBuilder sb = new StringBuilder();
                ArrayList<String> args = new ArrayList<String>();
                sb.append("(");
                for(String id:regionAbbrs){
                    // Three abbreviations build "(?,?,?," here. The step below trims the trailing
                    // comma before ")" is appended, giving "(?,?,?)".
                    sb.append("?,");
                    // String.valueOf turns a null entry into the text "null", so a null entry
                    // matches only a row whose abbr is literally that text.
                    args.add(String.valueOf(id));
                }
                // With an empty list the builder holds only "(", so this deletion leaves "" and
                // the clause becomes ")". The query then fails and the catch returns an empty
                // list.
                sb.deleteCharAt(sb.length()-1);
                sb.append(")");
                SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
                String sql = "select * from iDeeRegion where abbr in "+sb;
                Cursor cursor = db.rawQuery(sql,args.toArray(new String[0]));
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Region region = new Region();
                        region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                        region.setName(cursor.getString(cursor.getColumnIndex("name")));
                        region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")),cursor.getString(cursor.getColumnIndex("api_domain"))));
                        region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                        regions.add(region);
                        cursor.moveToNext();
                    }
                }
                if (!cursor.isClosed()) cursor.close();
            }catch (Exception ex){
            }
        }
        return regions;
    }

    /**
     * Returns the row count of the named table. The name is concatenated into the SQL, so it must
     * be an existing table name. Any error returns 0.
     */
    public int countRows(String table){
        int count = 0;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select count(*) from "+table;
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    count = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return count;
    }


    /**
     * Returns one column of the SSO row for a token. The column name is concatenated into the SQL
     * and the token is bound. If several rows share the token, the last one read wins. It returns
     * null when none match or on any error.
     */
    public String getSsoValue(String token,String column){
        String sql = "select "+column+" from iDeeSSODetails WHERE token = ?";
        String iid=null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            Cursor cursor = db.rawQuery(sql,new String[] {token});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    iid = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return iid;
    }

    /**
     * Returns the token stored for an SSO iid. iid is the primary key, so at most one row matches.
     * It returns null when none match or on any error.
     */
    public String getSsoToken(String iid){
        String sql = "select token from iDeeSSODetails WHERE iid = ?";
        String token=null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            Cursor cursor = db.rawQuery(sql,new String[] {iid});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    token = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return token;
    }

    /**
     * Returns the primary email for a region. region is UNIQUE in iDeeDashboardUserInfo, so at
     * most one row matches. It returns "" when there is no row, and null if the stored column is
     * null.
     */
    public String getUserEmail(String region){
        String email = "";
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    email = cursor.getString(cursor.getColumnIndex("user_email"));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return email;
    }

    /**
     * Reads a blob column, named by the caller, from the user row of the region in the
     * DEFAULT_REGION preference. It returns null when there is no row, and on any error, including
     * a column name that does not exist.
     */
    public byte[] getUserBlob(String col){
        byte[] img =null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo where region = ?";
            // The region comes from shared preferences rather than from a parameter, so this reads
            // whichever profile is currently the default.
            Cursor cursor = db.rawQuery(sql,new String[] {new SharedPreferenceData().getString(Id123Application.Companion.getAppContext(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    img = cursor.getBlob(cursor.getColumnIndex(col));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return img;
    }


    /**
     * Builds the profile for the region in the DEFAULT_REGION preference, read through the given
     * preference helper. It returns null when that region has no user row or when any error
     * occurs.
     */
    public UserProfile getUserInfo(SharedPreferenceData spd){
        UserProfile userProfile = null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {spd.getString(Id123Application.Companion.getContext(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userProfile = new UserProfile();
                    userProfile.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
                    userProfile.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                    userProfile.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                    userProfile.setDob(cursor.getString(cursor.getColumnIndex("user_dob")));
                    userProfile.setStreet(cursor.getString(cursor.getColumnIndex("user_street")));
                    userProfile.setCity(cursor.getString(cursor.getColumnIndex("user_city")));
                    userProfile.setZip(cursor.getString(cursor.getColumnIndex("user_zip")));
                    userProfile.setState(cursor.getString(cursor.getColumnIndex("user_state")));
                    userProfile.setCountry(cursor.getString(cursor.getColumnIndex("user_country_code")));
                    userProfile.setCountryShortname(cursor.getString(cursor.getColumnIndex("user_country_short_name")));
                    // user_photo holds the photo text. The image bytes saved by saveUser sit in
                    // user_photo_byte_array and are read with getUserBlob.
                    userProfile.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                    userProfile.setEmail(cursor.getString(cursor.getColumnIndex("user_email")));
                    userProfile.setPhone(cursor.getString(cursor.getColumnIndex("user_phone")));
                    userProfile.setRegion(cursor.getString(cursor.getColumnIndex("region")));
                    userProfile.setPhoneCountryShortname(cursor.getString(cursor.getColumnIndex("user_phone_country_short_name")));
                    userProfile.setUserToken(cursor.getString(cursor.getColumnIndex("user_token")));
                    // alternate_emails holds the text that saveUser wrote from
                    // toAlternateEmailsJson, so the format written and the format parsed must stay
                    // in step.
                    userProfile.parseAlternateEmails(cursor.getString(cursor.getColumnIndex("alternate_emails")));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return userProfile;
    }

    /**
     * Returns one text column, named by the caller, from the default region's user row. It returns
     * "" when there is no row, and also on error, for example when the column is unknown.
     */
    public String getUserField(String col2){
        String field ="";
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {new SharedPreferenceData().getString(Id123Application.Companion.getAppContext(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    field = cursor.getString(cursor.getColumnIndex(col2));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return field;
    }


    /**
     * Inserts one row per card, tagged with the given region. The insert has no conflict rule and
     * card_id is not unique, so saving a card again adds another row; getCards drops the repeats
     * when it reads. Without a transaction, an exception stops the loop but keeps the rows already
     * inserted.
     */
    public void saveCards(ArrayList<Card> cards,String region){
        try{
            for(int i =0; i<cards.size();i++){
                // Fetches the writable database on each pass. The helper returns its already open
                // database, so the repeated call costs little.
                SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
                ContentValues values = new ContentValues();
                values.put("card_name", cards.get(i).getCardName());
                values.put("card_tempId", cards.get(i).getCardTemplateId());
                values.put("card_apiToken", cards.get(i).getApiToken());
                values.put("card_id", cards.get(i).getCardId());
                values.put("card_type", cards.get(i).getCardKind());
                values.put("card_organization", cards.get(i).getOrganization());
                values.put("card_title", cards.get(i).getCardTitle());
                values.put("card_url", cards.get(i).getCardUrl());
                values.put("card_feed_back", cards.get(i).getCardFeedbackUrl());
                values.put("card_bar_code_image_url", cards.get(i).getBarcodeImageUrl());
                values.put("card_bar_code_type", cards.get(i).getBarcodeType());
                values.put("card_terms_url", cards.get(i).getCardTermsUrl());
                values.put("card_credential", cards.get(i).getCardCredential());
                values.put("card_created_at", cards.get(i).getCreatedAt());
                // Expired, expiration date, time zone and update time are stored here. Of these,
                // getCardById and getCardByTempId read back only the update time.
                values.put("card_expired", cards.get(i).getExpired());
                values.put("card_expiration_date", cards.get(i).getExpirationDate());
                values.put("card_expiration_time_zone", cards.get(i).getExpirationUserTz());
                values.put("card_last_update", cards.get(i).getLastUpdated());
                // ContentValues stores whatever type getCardEditable returns. getCards later reads
                // it as text and treats only "true", ignoring case, as true.
                values.put("card_editable", cards.get(i).getCardEditable());
                values.put("region", region);
                db.insert("iDeeDashboardCardInfo", null, values);
            }
        }catch(Exception e){
        }
    }

    /**
     * Inserts each invitation into iDeeDashboardCardInvitationInfo. card_invitation_id is UNIQUE
     * and the insert has no replace rule, so a repeated id does not overwrite the stored row.
     */
    public void saveCardInvitations(ArrayList<CardInvitation> cardInvitations){
        try{
            for(int i =0; i<cardInvitations.size();i++){
                SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
                ContentValues values = new ContentValues();
                values.put("card_invitation_id", cardInvitations.get(i).getId());
                values.put("card_invitation_template_id", cardInvitations.get(i).getTemplateId());
                values.put("card_invitation_institution_name", cardInvitations.get(i).getInstitutionName());
                values.put("card_invitation_institution_id", cardInvitations.get(i).getInstitutionId());
                values.put("card_invitation_email", cardInvitations.get(i).getEmail());
                values.put("card_invitation_link", cardInvitations.get(i).getLink());
                values.put("card_invitation_status", cardInvitations.get(i).getStatus());
                values.put("card_invitation_sent_on", cardInvitations.get(i).getSentOn());
                values.put("card_invitation_expiration_date", cardInvitations.get(i).getExpirationDate());
                // An invitation with a null or empty region is filed under "US". For example,
                // region "" is stored as "US", and region "EU" is stored unchanged.
                String region = (cardInvitations.get(i).getRegion()!=null && !cardInvitations.get(i).getRegion().equals("")) ? cardInvitations.get(i).getRegion(): "US";
                values.put("region", region);
                // String.valueOf turns a null meta into the text "null". getCardInvitations
                // returns that text as is.
                values.put("card_invitation_meta", String.valueOf(cardInvitations.get(i).getMeta()));
                db.insert("iDeeDashboardCardInvitationInfo", null, values);

            }
        }catch(Exception e){
        }
    }


    /**
     * Stores the whole card-fields JSON array for a region as a single text row. Each call adds a
     * new row, and getCardFieldsJson keeps the last row it reads for that region.
     */
    public void saveCardFields(JsonArray cardFieldsJson,String region){
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            values.put("field_Json_array", cardFieldsJson.toString());
            values.put("region", region);
            db.insert("iDeeDashboardCardFieldsJsonInfo", null, values);
        }catch(Exception e){
        }
    }

    /**
     * Inserts each device with the region. There is no unique key, so saving the same devices
     * again adds duplicate rows unless the region's rows were deleted first.
     */
    public void saveDevices(ArrayList<DeviceInfo> deviceInfos,String region){
        try{
            for(int i =0; i<deviceInfos.size();i++){
                SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
                ContentValues values = new ContentValues();
                values.put("device_make", deviceInfos.get(i).getMake());
                values.put("device_model", deviceInfos.get(i).getModel());
                values.put("device_type", deviceInfos.get(i).getType());
                values.put("device_registered", deviceInfos.get(i).getRegistered());
                values.put("device_id", deviceInfos.get(i).getDeviceId());
                values.put("region", region);
                db.insert("iDeeDashboardDeviceInfo", null, values);
            }
        }catch(Exception e){
        }
    }

    /**
     * Caches a barcode image per card. card_id is the primary key and the insert replaces on
     * conflict, so each card keeps one entry. Appending "" turns a null id or URL into the text
     * "null".
     */
    public void saveBarcodeImage(String card_id,String barcode_url,byte[] bImage){
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            values.put("card_id", card_id+"");
            values.put("barcode_photo_url", barcode_url+"");
            values.put("barcode_image_url_byte_array", bImage);
            db.insertWithOnConflict("iDeeDashboardBarCodeImageCache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception ex){
        }
    }

    /**
     * Caches a card image per card_id with replace on conflict, so the newest save wins. Null
     * arguments become the text "null" through the "" concatenation.
     */
    public void saveCardImage(String card_id,String image_url,byte[] bImage){
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            values.put("card_id", card_id+"");
            values.put("photo_url", image_url+"");
            values.put("image_url_byte_array", bImage);
            db.insertWithOnConflict("iDeeDashboardCardImageCache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception ex){
        }
    }


    /**
     * Stores one SSO entry keyed by iid, replacing any earlier entry with the same iid. Every
     * value is concatenated with "", so a null becomes the text "null". The expiration argument
     * goes into the token_time_stamp column.
     */
    public void saveSsoDetail(String iid, String token, String state,  String email,  String status, String expiration){
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            values.put("iid", iid+"");
            values.put("token", token+"");
            values.put("state", state+"");
            values.put("email", email+"");
            values.put("token_status", status+"");
            values.put("token_time_stamp", expiration+"");
            db.insertWithOnConflict("iDeeSSODetails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch(Exception ex){
        }
    }

    /**
     * Upserts notifications on the UNIQUE notification_id and tags each with the region. A
     * replaced row takes both read columns from getRead, so a mark that markNotificationRead set
     * locally is overwritten by the incoming value.
     */
    public void saveNotifications(ArrayList<PushNotification> pushNotifications,String region){
        try{
            for(int i =0; i<pushNotifications.size();i++){
                SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
                ContentValues values = new ContentValues();
                values.put("notification_id", pushNotifications.get(i).getId());
                values.put("notification_title", pushNotifications.get(i).getTitle());
                values.put("notification_message", pushNotifications.get(i).getMessage());
                values.put("notification_full_message", pushNotifications.get(i).getFullMessage());
                values.put("notification_view_url_option", pushNotifications.get(i).getViewUrlOption());
                values.put("notification_redirect_url", pushNotifications.get(i).getRedirectUrl());
                values.put("notification_read", pushNotifications.get(i).getRead());
                values.put("notification_read_local", pushNotifications.get(i).getRead());
                values.put("notification_send_at", pushNotifications.get(i).getSentAt());
                values.put("notification_read_at", pushNotifications.get(i).getReadAt());
                values.put("notification_media", pushNotifications.get(i).getMedia());
                values.put("region", region);
                db.insertWithOnConflict("iDeeDashboardNotificationInfo", null, values,SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch(Exception ex){
        }
    }

    /**
     * Upserts regions keyed by abbr. A region whose getDomains returns null throws inside the
     * loop, and the catch skips that region and every one after it.
     */
    public void saveRegions(List<Region> regions){
        try{
            for(int i =0; i<regions.size();i++){
                SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
                ContentValues values = new ContentValues();
                values.put("abbr", regions.get(i).getAbbr());
                values.put("name", regions.get(i).getName());
                values.put("api_domain", regions.get(i).getDomains().getApi());
                values.put("web_domain", regions.get(i).getDomains().getWeb());
                db.insertWithOnConflict("iDeeRegion", null, values,SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch(Exception e){

        }
    }


    /**
     * Upserts the single profile row for a region; the region column is UNIQUE, so a second save
     * for "US" replaces the first. An empty or null region falls back to the DEFAULT_REGION
     * preference. Errors are logged, not thrown.
     */
    public void saveUser(UserProfile userProfile, byte[] profileImg, String regionAbbreviation) {
        try {
            if (regionAbbreviation == null || regionAbbreviation.equals("") ){
                regionAbbreviation= new SharedPreferenceData().getString(Id123Application.Companion.getContext(), "DEFAULT_REGION");
            }
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            // The photo bytes go into a column declared as text. getUserBlob reads them back with
            // getBlob.
            values.put("user_photo_byte_array", profileImg);
            values.put("full_name", userProfile.getFullName());
            values.put("first_name", userProfile.getFirstName());
            values.put("last_name", userProfile.getLastName());
            // Gender and city are stored in the form TextCapitalizer.capitalizeWords returns, not
            // as given.
            values.put("user_gender", TextCapitalizer.capitalizeWords(userProfile.getGender()));
            values.put("user_dob", userProfile.getDob());
            values.put("user_street", userProfile.getStreet());
            values.put("user_city", TextCapitalizer.capitalizeWords(userProfile.getCity()));
            values.put("user_zip", userProfile.getZip());
            values.put("user_state", userProfile.getState());
            // user_country holds the name that AppUtils.getProfileNameById returns for the country
            // id, while user_country_code keeps the id itself. getUserInfo reads only the code.
            String country = AppUtils.getProfileNameById(userProfile.getCountry());
            values.put("user_country", country);
            values.put("user_country_code", userProfile.getCountry());
            values.put("user_photo", userProfile.getPhoto());
            values.put("user_email", userProfile.getEmail());
            values.put("user_phone", userProfile.getPhone());
            values.put("user_country_short_name", userProfile.getCountryShortname());
            values.put("user_phone_country_short_name", userProfile.getPhoneCountryShortname());
            values.put("user_token", userProfile.getUserToken());
            values.put("alternate_emails",userProfile.toAlternateEmailsJson());
            values.put("region", regionAbbreviation);
            db.insertWithOnConflict("iDeeDashboardUserInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Reports whether any stored card, in any region, has this id ignoring case. It scans the
     * whole table in Java instead of filtering in SQL. A row with a null card_id throws on
     * equalsIgnoreCase; the catch then ends the scan and returns what was found so far.
     */
    public boolean hasCard(String card_id){
        boolean card_found=false;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(cursor.getColumnIndex("card_id"));
                    if(id.equalsIgnoreCase(card_id)){
                        card_found=true;
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch(Exception e){

        }
        return card_found;
    }

    /**
     * Returns true if the table has at least one row whose column equals the bound value. The
     * table and column names are concatenated into the SQL. Any error returns false.
     */
    public boolean hasRecord(String table,String column_name,String column){
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select "+column_name+" from "+table+" WHERE "+column_name+" = ?";
            boolean hasData = false;
            Cursor cursor = db.rawQuery(sql,new String[] {column});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    hasData = true;
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
            return hasData;
        }catch(Exception e){
        }
        return false;
    }


    /**
     * Checks sqlite_master for the cards table using the database handed in, not the shared
     * instance, so onCreate can call it while the database is still opening. Errors are not caught
     * here.
     */
    public boolean hasCardTable(SQLiteDatabase db){
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'iDeeDashboardCardInfo'";
        // The try-with-resources closes the cursor again after the explicit close. Closing an
        // already closed cursor has no effect.
        try (Cursor cursor = db.rawQuery(sql,null)) {
            if (cursor != null) {
                boolean hasIt = (cursor.getCount() > 0);
                cursor.close();
                return hasIt;
            }
        }
        return false;
    }

    /**
     * Deletes the notification with this id. Because notification_id is UNIQUE, this removes at
     * most one row. Errors are swallowed.
     */
    public void deleteNotification(String id){
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            String where = "notification_id=?";
            db.delete("iDeeDashboardNotificationInfo", where, new String[]{id});
        }catch (Exception e){
        }
    }

    /**
     * Deletes every row of the named table and keeps its structure. The name is concatenated into
     * the SQL, and errors are swallowed.
     */
    public void clearTable(String TABLE_NAME) {
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            String sql = "delete from "+ TABLE_NAME;
            db.execSQL(sql);
        }catch(Exception e){

        }
    }

    /**
     * Despite its name, this overload deletes every row for the region in whichever table it is
     * given, by passing both arguments to deleteByRegion.
     */
    public void deleteNotification(String TABLE_NAME, String region) {
        deleteByRegion(TABLE_NAME, region);
    }

    /**
     * Removes every row of the table whose region matches the bound value. The table must have a
     * region column, or the error is swallowed.
     */
    public void deleteByRegion(String TABLE_NAME, String region) {
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            String sql = "delete from "+ TABLE_NAME+" where region = ?";
            db.execSQL(sql, new Object[]{region});
        }catch(Exception e){

        }
    }

    /**
     * Deletes the SSO entry only when both iid and email match. Since saveSsoDetail stores a null
     * email as the text "null", a null email passed here, bound as SQL NULL, does not match such a
     * row.
     */
    public void deleteSso(String iid,String email) {
        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            String sql = "delete from iDeeSSODetails where iid=? AND email=?";
            db.execSQL(sql, new Object[]{iid, email});
        }catch(Exception e){
        }
    }

    /**
     * Sets only notification_read_local for the notification's id and leaves notification_read
     * unchanged. getNotifications fills the read flag from the local column, so the new value
     * shows on the next read.
     */
    public void markNotificationRead(PushNotification pushNotification, String isRead){

        try{
            SQLiteDatabase db = instance.getWritableDatabase(passPhrase);
            ContentValues values = new ContentValues();
            values.put("notification_read_local",isRead);
            String selection = "notification_id" + " = ?";
            // String.valueOf turns a null id into the text "null", which then matches only a row
            // stored with that text.
            String[] selectionArgs = {String.valueOf(pushNotification.getId())};
            db.update("iDeeDashboardNotificationInfo", values, selection, selectionArgs);
        }catch (Exception e){
        }
    }


    /**
     * Collects the primary email of every user row across regions, each followed by that row's
     * alternate emails parsed from the JSON list. It does not remove duplicates. For example, a
     * row with "a@x" and alternates ["b@x"] adds "a@x", "b@x".
     */
    public ArrayList<String> getAllUserEmails(){
        ArrayList<String> userEmails = new ArrayList<String>();
        try{
            Gson jsonMapper = new Gson();
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userEmails.add(cursor.getString(cursor.getColumnIndex("user_email")));
                    String alternateEmailString = cursor.getString(cursor.getColumnIndex("alternate_emails"));
                    // Parsing is skipped for null, "" and "[]", which avoids running Gson on text
                    // that has no entries.
                    if(alternateEmailString!=null && !alternateEmailString.isEmpty() && !alternateEmailString.equals("[]")){
                        ArrayList<String> alternateEmailsList = jsonMapper.fromJson(alternateEmailString, new TypeToken<ArrayList<String>>() {}.getType());
                        userEmails.addAll(alternateEmailsList);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return userEmails;
    }

    /**
     * Same collection as getAllUserEmails, limited to one region. Since region is unique, at most
     * one user row contributes.
     */
    public ArrayList<String> getUserEmails(String region){
        ArrayList<String> userEmails = new ArrayList<String>();
        try{
            Gson jsonMapper = new Gson();
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userEmails.add(cursor.getString(cursor.getColumnIndex("user_email")));
                    String alternateEmailString = cursor.getString(cursor.getColumnIndex("alternate_emails"));
                    if(alternateEmailString!=null && !alternateEmailString.isEmpty() && !alternateEmailString.equals("[]")){
                        ArrayList<String> alternateEmailsList = jsonMapper.fromJson(alternateEmailString, new TypeToken<ArrayList<String>>() {}.getType());
                        userEmails.addAll(alternateEmailsList);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return userEmails;
    }


    /**
     * Lists the region of every stored user in query order. Since region is UNIQUE, the list has
     * no repeats apart from possible null regions.
     */
    public ArrayList<String> getUserRegions(){
        ArrayList<String> userRegions = new ArrayList<String>();
        try{
            Gson jsonMapper = new Gson();
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardUserInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userRegions.add(cursor.getString(cursor.getColumnIndex("region")));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return userRegions;
    }

    /**
     * Returns every SSO token with case-only duplicates removed, sorted ignoring case. The TreeSet
     * keeps the first of equal strings, so "abc", "ABC", "b" give "abc", "b". Errors are logged,
     * and an empty list is returned if the set was never built.
     */
    public ArrayList<String> getAllTokens(){
        Set<String> uniqueIids = null;
        try{
            ArrayList<String> iids = new ArrayList<String>();
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select token from iDeeSSODetails";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    iids.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
            uniqueIids = new TreeSet<String>((t1, t2) -> compareStringsIgnoreCase(t1, t2));
            uniqueIids.addAll(iids);
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        // uniqueIids stays null only when an error occurred before the set was created. An empty
        // ArrayList stands in for that case.
        return uniqueIids == null ? new ArrayList<String>() : new ArrayList<String>(uniqueIids);
    }


    /**
     * Creates all twelve tables, or returns at once if the cards table already exists. The creates
     * share one try, so a failure stops the tables after it without reporting an error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(hasCardTable(db)){
            return;
        }
        try{
            // column_id is the only key, so card_id may repeat within and across regions. getCards
            // removes the repeats when reading.
            String CREATE_CARDS_TABLE = "create table iDeeDashboardCardInfo( column_id INTEGER PRIMARY KEY AUTOINCREMENT, card_name text,card_tempId text,card_apiToken text,card_id text,card_type text,card_organization text,card_title text,card_url text,card_feed_back text,card_bar_code_image_url text,card_bar_code_type text,card_terms_url text,card_credential text,card_created_at text,card_expired text,card_expiration_date text,card_expiration_time_zone text,card_editable text,region text,card_last_update text)";
            db.execSQL(CREATE_CARDS_TABLE);
            String CREATE_CARDFIELDSJSON_TABLE = "create table iDeeDashboardCardFieldsJsonInfo( column_card_fields_Json_id INTEGER PRIMARY KEY AUTOINCREMENT, region text,"+
                    "field_Json_array text)";
            db.execSQL(CREATE_CARDFIELDSJSON_TABLE);
            String CREATE_DEVICE_TABLE = "create table iDeeDashboardDeviceInfo( column_device_id INTEGER PRIMARY KEY AUTOINCREMENT, device_make text,device_model text,device_type text,device_registered text,region text,device_id text)";
            db.execSQL(CREATE_DEVICE_TABLE);
            // The UNIQUE constraint on region is what lets saveUser's replace-on-conflict keep one
            // profile per region.
            String CREATE_USER_TABLE = "create table iDeeDashboardUserInfo( column_user_id INTEGER PRIMARY KEY AUTOINCREMENT, full_name text,first_name text,last_name text,user_gender text,user_dob text,user_street text,user_city text,user_zip text,user_state text,user_country text,user_country_code text,user_photo text,user_photo_byte_array text,user_email text,user_phone text,user_country_short_name text,user_phone_country_short_name text,user_token text,region text UNIQUE,alternate_emails text)";
            db.execSQL(CREATE_USER_TABLE);
            // notification_id is UNIQUE, which saveNotifications relies on for its upsert and
            // deleteNotification(id) for a single-row delete.
            String CREATE_NOTIFICATION_TABLE = "create table iDeeDashboardNotificationInfo( notification_column_id INTEGER PRIMARY KEY AUTOINCREMENT, notification_id text UNIQUE,notification_title text,notification_message text,notification_full_message text,notification_view_url_option text,notification_redirect_url text,notification_read text,notification_read_local text,notification_send_at text,notification_read_at text,region text,notification_media text)";
            db.execSQL(CREATE_NOTIFICATION_TABLE);
            // card_invitation_id is UNIQUE, so a plain insert of an id already stored is refused
            // instead of replacing the row.
            String CREATE_CARD_INVITATION_TABLE = "create table iDeeDashboardCardInvitationInfo( card_invitation_column_id INTEGER PRIMARY KEY AUTOINCREMENT, card_invitation_id text UNIQUE,card_invitation_template_id text,card_invitation_institution_name text,card_invitation_institution_id text,card_invitation_email text,card_invitation_link text,card_invitation_status text,card_invitation_sent_on text,card_invitation_expiration_date text,region text,card_invitation_meta text)";
            db.execSQL(CREATE_CARD_INVITATION_TABLE);
            String CREATE_RECTANGLE_LOGO_CARD_IMAGE_CACHE_TABLE= "create table iDeeDashboardCardImageRectangleLogoCache( card_id text PRIMARY KEY, rectangle_logo_photo_url text,rectangle_logo_photo_url_byte_array text)";
            db.execSQL(CREATE_RECTANGLE_LOGO_CARD_IMAGE_CACHE_TABLE);
            String CREATE_LOGO_CARD_IMAGE_CACHE_TABLE= "create table iDeeDashboardCardImageLogoCache( card_id text PRIMARY KEY, logo_photo_url text,logo_photo_url_byte_array text,image_type text,image_location text)";
            db.execSQL(CREATE_LOGO_CARD_IMAGE_CACHE_TABLE);
            // card_id is the primary key in each image cache table, so every card has at most one
            // cached image of each kind.
            String CREATE_CARD_IMAGE_CACHE_TABLE= "create table iDeeDashboardCardImageCache( card_id text PRIMARY KEY, photo_url text,image_url_byte_array text)";
            db.execSQL(CREATE_CARD_IMAGE_CACHE_TABLE);
            String CREATE_BARCODE_IMAGE_CACHE_TABLE= "create table iDeeDashboardBarCodeImageCache( card_id text PRIMARY KEY, barcode_photo_url text,barcode_image_url_byte_array text)";
            db.execSQL(CREATE_BARCODE_IMAGE_CACHE_TABLE);
            // iid is the primary key, so saveSsoDetail replaces by iid and getSsoToken finds at
            // most one row.
            String CREATE_SSO_TABLE = "create table iDeeSSODetails( iid text PRIMARY KEY, token text,email text,token_status text,token_time_stamp text,state text)";
            db.execSQL(CREATE_SSO_TABLE);
            // abbr is the primary key, which saveRegions uses to replace and getRegionByAbbr to
            // find at most one row.
            String CREATE_REGIONS_TABLE = "create table iDeeRegion( abbr text PRIMARY KEY, name text,api_domain text,web_domain text)";
            db.execSQL(CREATE_REGIONS_TABLE);
        }catch (Exception e){
        }
    }

    /**
     * Runs when the stored version is below 37. It drops all twelve tables and rebuilds them, so
     * every user, card, notification, SSO entry and cached image stored on the device is lost.
     * Errors are swallowed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try{
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardDeviceInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardUserInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardFieldsJsonInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardNotificationInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardInvitationInfo");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageCache");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageRectangleLogoCache");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageLogoCache");
            db.execSQL("DROP TABLE IF EXISTS iDeeDashboardBarCodeImageCache");
            db.execSQL("DROP TABLE IF EXISTS iDeeSSODetails");
            db.execSQL("DROP TABLE IF EXISTS iDeeRegion");
            // After the drops the cards table is gone, so hasCardTable returns false and onCreate
            // builds the full schema.
            onCreate(db);
        }catch(Exception e){
        }
    }



    /**
     * Turns the stored card-fields JSON for a region into Card objects through Gson. It then
     * removes later cards whose id equals an earlier one ignoring case. For example, ids "A1",
     * "a1", "B2" give "A1", "B2" in that order. Any error is logged.
     */
    public ArrayList<Card> getCardsFromJson(String region){
        ArrayList<Card> cards = new ArrayList<>();
        try{
            // A region with no stored JSON returns null here. The toString call below then throws,
            // and the catch returns the list still empty.
            JSONArray cardFieldsJson = getCardFieldsJson(region);
            Gson jsonMapper = new Gson();
            ArrayList<Card> cardsJson = jsonMapper.fromJson(cardFieldsJson.toString(), new TypeToken<ArrayList<Card>>(){}.getType());
            cards.clear();
            cards.addAll(cardsJson);
            // The TreeSet only detects repeats; the output order comes from orderedCards, which
            // follows the JSON order.
            Set<Card> uniqueCards = new TreeSet<Card>((t1, t2) -> compareCardIds(t1,t2));
            ArrayList<Card> orderedCards = new ArrayList<Card>();
            for (Card card : cards) {
                if (uniqueCards.add(card)) orderedCards.add(card);
            }
            cards.clear();
            cards.addAll(orderedCards);
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        return cards;
    }


    /**
     * Reads a region's cards, sorts them newest update first, then keeps one card per id ignoring
     * case. Because the sort runs first, the most recently updated copy of each id is kept. Cards
     * with a null id all pass through.
     */
    public ArrayList<Card> getCards(String region){
        ArrayList<Card> cards = new ArrayList<Card>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    card.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                    card.setCardTemplateId(cursor.getString(cursor.getColumnIndex("card_tempId")));
                    card.setApiToken(cursor.getString(cursor.getColumnIndex("card_apiToken")));
                    card.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                    card.setCardKind(cursor.getString(cursor.getColumnIndex("card_type")));
                    card.setOrganization(cursor.getString(cursor.getColumnIndex("card_organization")));
                    card.setCardTitle(cursor.getString(cursor.getColumnIndex("card_title")));
                    card.setCardUrl(cursor.getString(cursor.getColumnIndex("card_url")));
                    card.setCardFeedbackUrl(cursor.getString(cursor.getColumnIndex("card_feed_back")));
                    card.setBarcodeImageUrl(cursor.getString(cursor.getColumnIndex("card_bar_code_image_url")));
                    card.setBarcodeType(cursor.getString(cursor.getColumnIndex("card_bar_code_type")));
                    card.setCardTermsUrl(cursor.getString(cursor.getColumnIndex("card_terms_url")));
                    card.setCardCredential(cursor.getString(cursor.getColumnIndex("card_credential")));
                    card.setCreatedAt(cursor.getString(cursor.getColumnIndex("card_created_at")));
                    card.setExpired(cursor.getString(cursor.getColumnIndex("card_expired")));
                    card.setExpirationDate(cursor.getString(cursor.getColumnIndex("card_expiration_date")));
                    card.setExpirationUserTz(cursor.getString(cursor.getColumnIndex("card_expiration_time_zone")));
                    card.setLastUpdated(cursor.getString(cursor.getColumnIndex("card_last_update")));
                    // Boolean.parseBoolean is true only for the text "true", ignoring case. Null
                    // or any other stored text gives false.
                    card.setCardEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("card_editable"))));
                    cards.add(card);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
            try{
                // The comparator treats a null update time as equal to everything. The inner try
                // logs a sort failure and still lets the removal of repeats below run on the list
                // as it stands.
                Collections.sort(cards, (c1, c2) ->compareCardsByUpdate(c1,c2));
            }catch (Exception e){
                ErrorLogger.log(e);
            }
            Set<Card> uniqueCards = new TreeSet<Card>((t1, t2) -> compareCardIdsNullSafe(t1,t2));
            ArrayList<Card> orderedCards = new ArrayList<Card>();
            for (Card card : cards) {
                // Null ids skip the set, which keeps every such card instead of merging them as
                // the null-safe comparator would. For ids "X", "x", null, null, three cards
                // remain.
                if (card.getCardId() == null || uniqueCards.add(card)) orderedCards.add(card);
            }
            cards.clear();
            cards.addAll(orderedCards);
        }catch (Exception ex){
        }
        return cards;
    }

    /**
     * Counts a region's card rows, repeats included, since no de-duplication is done. There is no
     * try, so database errors reach the caller. String.valueOf sends a null region as the text
     * "null".
     */
    public int countCards(String region){
        int count =0;
        SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
        String sql = "select count(*) from iDeeDashboardCardInfo where region = ?";
        Cursor cursor = db.rawQuery(sql,new String[] {String.valueOf(region)});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) cursor.close();
        return count;
    }


    /**
     * Scans all regions and matches card_id ignoring case. Unlike getCards, barcode and expiry
     * fields are not filled here. Matches are kept newest update first. A row with a null card_id
     * is skipped.
     */
    public ArrayList<Card> getCardById(String card_id){
        ArrayList<Card> cards = new ArrayList<Card>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    String id = cursor.getString(cursor.getColumnIndex("card_id"));
                    // The null check comes before equalsIgnoreCase, so rows with a null card_id
                    // are skipped instead of throwing.
                    if(id != null && id.equalsIgnoreCase(card_id)){
                        card.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                        card.setCardTemplateId(cursor.getString(cursor.getColumnIndex("card_tempId")));
                        card.setApiToken(cursor.getString(cursor.getColumnIndex("card_apiToken")));
                        card.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                        card.setCardKind(cursor.getString(cursor.getColumnIndex("card_type")));
                        card.setOrganization(cursor.getString(cursor.getColumnIndex("card_organization")));
                        card.setCardTitle(cursor.getString(cursor.getColumnIndex("card_title")));
                        card.setCardUrl(cursor.getString(cursor.getColumnIndex("card_url")));
                        card.setCardFeedbackUrl(cursor.getString(cursor.getColumnIndex("card_feed_back")));
                        card.setCardTermsUrl(cursor.getString(cursor.getColumnIndex("card_terms_url")));
                        card.setCardCredential(cursor.getString(cursor.getColumnIndex("card_credential")));
                        card.setCreatedAt(cursor.getString(cursor.getColumnIndex("card_created_at")));
                        card.setLastUpdated(cursor.getString(cursor.getColumnIndex("card_last_update")));
                        card.setCardEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("card_editable"))));
                        cards.add(card);
                        Collections.sort(cards, (c1, c2) ->compareCardsByUpdateOrder(c1,c2));
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return cards;
    }

    /**
     * Finds cards in every region whose template id equals the argument ignoring case. Like
     * getCardById it fills only the name, ids, token, kind, organization, title, URLs, credential,
     * dates and editable flag. Matches are re-sorted newest update first after each add.
     */
    public ArrayList<Card> getCardByTempId(String templateId){
        ArrayList<Card> cards = new ArrayList<Card>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    String tempId = cursor.getString(cursor.getColumnIndex("card_tempId"));
                    // A row with a null card_tempId is skipped, so a null argument never matches
                    // any row.
                    if(tempId != null && tempId.equalsIgnoreCase(templateId)){
                        card.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                        card.setCardTemplateId(cursor.getString(cursor.getColumnIndex("card_tempId")));
                        card.setApiToken(cursor.getString(cursor.getColumnIndex("card_apiToken")));
                        card.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                        card.setCardKind(cursor.getString(cursor.getColumnIndex("card_type")));
                        card.setOrganization(cursor.getString(cursor.getColumnIndex("card_organization")));
                        card.setCardTitle(cursor.getString(cursor.getColumnIndex("card_title")));
                        card.setCardUrl(cursor.getString(cursor.getColumnIndex("card_url")));
                        card.setCardFeedbackUrl(cursor.getString(cursor.getColumnIndex("card_feed_back")));
                        card.setCardTermsUrl(cursor.getString(cursor.getColumnIndex("card_terms_url")));
                        card.setCardCredential(cursor.getString(cursor.getColumnIndex("card_credential")));
                        card.setCreatedAt(cursor.getString(cursor.getColumnIndex("card_created_at")));
                        card.setLastUpdated(cursor.getString(cursor.getColumnIndex("card_last_update")));
                        card.setCardEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("card_editable"))));
                        cards.add(card);
                        Collections.sort(cards, (a, b) -> compareCardsByUpdateRecent(a, b));
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return cards;
    }


    /**
     * Returns every stored invitation from all regions in query order, with meta returned as the
     * stored text. Errors are swallowed and the partial list is returned.
     */
    public ArrayList<CardInvitation> getCardInvitations(){
        ArrayList<CardInvitation> cardInvitations = new ArrayList<CardInvitation>();
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardInvitationInfo";
            Cursor cursor = db.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    CardInvitation cardInvitation = new CardInvitation();
                    cardInvitation.setId(cursor.getString(cursor.getColumnIndex("card_invitation_id")));
                    cardInvitation.setTemplateId(cursor.getString(cursor.getColumnIndex("card_invitation_template_id")));
                    cardInvitation.setInstitutionName(cursor.getString(cursor.getColumnIndex("card_invitation_institution_name")));
                    cardInvitation.setInstitutionId(cursor.getString(cursor.getColumnIndex("card_invitation_institution_id")));
                    cardInvitation.setEmail(cursor.getString(cursor.getColumnIndex("card_invitation_email")));
                    cardInvitation.setLink(cursor.getString(cursor.getColumnIndex("card_invitation_link")));
                    cardInvitation.setStatus(cursor.getString(cursor.getColumnIndex("card_invitation_status")));
                    cardInvitation.setSentOn(cursor.getString(cursor.getColumnIndex("card_invitation_sent_on")));
                    cardInvitation.setExpirationDate(cursor.getString(cursor.getColumnIndex("card_invitation_expiration_date")));
                    cardInvitation.setMeta(cursor.getString(cursor.getColumnIndex("card_invitation_meta")));
                    cardInvitation.setRegion(cursor.getString(cursor.getColumnIndex("region")));
                    cardInvitations.add(cardInvitation);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return cardInvitations;
    }

    /**
     * Parses the region's stored card-fields text into a JSONArray. When several rows exist the
     * last one read wins. It returns null when the region has none or the query fails.
     */
    public JSONArray getCardFieldsJson(String region){
        JSONArray cardFieldsJson = null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select * from iDeeDashboardCardFieldsJsonInfo where region = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // A parse error is logged per row. Because moveToNext sits inside this try, it
                    // runs only after a successful parse.
                    try {
                        String fieldJson = cursor.getString(cursor.getColumnIndex("field_Json_array"));
                        cardFieldsJson = new JSONArray(fieldJson);
                        cursor.moveToNext();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return cardFieldsJson;
    }


    /**
     * Returns the cached barcode bytes for a card, or null when none are cached or an error
     * occurs.
     */
    public byte[] getBarcodeImage(String card_id){
        byte[] img = null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select barcode_image_url_byte_array from iDeeDashboardBarCodeImageCache WHERE card_id = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {card_id});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    img = cursor.getBlob(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return img;
    }

    /**
     * Returns the cached barcode URL for a card, or "" when there is no row. The text "null" comes
     * back when saveBarcodeImage was given a null URL.
     */
    public String getBarcodeUrl(String card_id){
        String url ="";
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select barcode_photo_url from iDeeDashboardBarCodeImageCache WHERE card_id = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {card_id});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    url = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception ex){
        }
        return url;
    }

    /**
     * Returns the cached card image bytes stored by saveCardImage, or null when none exist or the
     * query fails.
     */
    public byte[] getCardImage(String card_id){
        byte[] img =null;
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select image_url_byte_array from iDeeDashboardCardImageCache WHERE card_id = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {card_id});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    img = cursor.getBlob(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return img;
    }

    /**
     * Returns the URL cached with the card image. It is "" when there is no row and "null" when a
     * null URL was saved.
     */
    public String getCardImageUrl(String card_id){
        String url ="";
        try{
            SQLiteDatabase db = instance.getReadableDatabase(passPhrase);
            String sql = "select photo_url from iDeeDashboardCardImageCache WHERE card_id = ?";
            Cursor cursor = db.rawQuery(sql,new String[] {card_id});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    url = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }catch (Exception e){
        }
        return url;
    }

}
