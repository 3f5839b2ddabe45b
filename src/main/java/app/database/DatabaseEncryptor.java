/*
 * Converts the app's plain SQLite database into an SQLCipher-encrypted one. It makes sure a
 * passphrase is stored in preferences, attaches a new encrypted file to the plain database, and
 * copies everything into it with sqlcipher_export. It then deletes the plain file, records
 * isDBEncrypted in the PREF_OPEN preferences and renames the encrypted file to the original
 * database name. Every exception is logged through ErrorLogger, and none reaches the caller.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import app.account.SharedPreferenceData;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import kotlin.text.StringsKt;

import app.util.ErrorLogger;

public final class DatabaseEncryptor {
    /**
     * Single shared instance built in the static block; the constructor is private.
     */
    public static final DatabaseEncryptor INSTANCE;

    private DatabaseEncryptor() {
    }

    public final void encryptDatabase(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        try {
            // SQLCipher's native libraries must be loaded before any database is opened.
            SQLiteDatabase.loadLibs(ctx);
            SharedPreferenceData preferenceData = new SharedPreferenceData();
            SharedPreferences prefs = preferenceData.getPreferences(ctx);
            // Without preferences there is no passphrase to store or read, so the method returns
            // before touching any file.
            if (prefs == null) {
                return;
            }

            CharSequence storedPassPhrase = prefs.getString("DBPassPhrase", "");
            Intrinsics.checkNotNull(storedPassPhrase);
            SharedPreferences.Editor editor;

            // Create a passphrase on first use
            if (storedPassPhrase.length() == 0) {
                // A random UUID string becomes the passphrase. apply() writes it to disk
                // asynchronously, but later reads on this SharedPreferences object see the new
                // value at once.
                String passPhrase = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(passPhrase, "randomUUID().toString()");
                editor = prefs.edit();
                editor.putString("DBPassPhrase", passPhrase);
                editor.apply();
            }

            // The plain source and the encrypted target share the databases directory: one under
            // the helper's database name, the other as iDee_enc.db.
            File currentDb = ctx.getDatabasePath(IdeeDatabaseHelper.dbName);
            Intrinsics.checkNotNullExpressionValue(currentDb, "ctx.getDatabasePath(Data…hBoardInfo.DATABASE_NAME)");
            File encDb = ctx.getDatabasePath("iDee_enc.db");
            Intrinsics.checkNotNullExpressionValue(encDb, "ctx.getDatabasePath(encDbName)");

            boolean exportFailed = false;
            try {
                // When the plain file is missing or is a directory, exportFailed stays false, so
                // the delete, flag and rename below still run.
                if (currentDb.exists() && !currentDb.isDirectory()) {
                    // An empty key makes SQLCipher open the file as an unencrypted database.
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(currentDb, "", null);
                    CharSequence passPhrase = prefs.getString("DBPassPhrase", "");
                    Intrinsics.checkNotNull(passPhrase);
                    if (passPhrase.length() > 0) {
                        // Export the plain database into an encrypted copy attached under the name without extension
                        try {
                            // The attach alias is the file name before its dot, iDee_enc, and the
                            // key is the stored passphrase. Both the path and the key are spliced
                            // into the SQL through %s.
                            String statement = String.format("ATTACH DATABASE '%s' AS " + (String)StringsKt.split("iDee_enc.db", new String[]{"."}, false, 0).get(0) + " KEY '%s'", Arrays.copyOf(new Object[]{encDb.getAbsolutePath(), prefs.getString("DBPassPhrase", "")}, 2));
                            Intrinsics.checkNotNullExpressionValue(statement, "format(format, *args)");
                            db.rawExecSQL(statement);
                            // sqlcipher_export copies every schema object and row from the main
                            // plain database into the attached encrypted one.
                            db.rawExecSQL("select sqlcipher_export('" + (String)StringsKt.split("iDee_enc.db", new String[]{"."}, false, 0).get(0) + "')");
                            // Detaching ends the copy. The finally block then closes the plain
                            // database whether or not the export succeeded.
                            db.rawExecSQL("DETACH DATABASE " + (String)StringsKt.split("iDee_enc.db", new String[]{"."}, false, 0).get(0));
                        } catch (Exception exportError) {
                            exportFailed = true;
                            ErrorLogger.INSTANCE.logError(exportError);
                        } finally {
                            db.close();
                        }
                    }
                }
            } catch (Exception openError) {
                // A failure to open or read the plain file also blocks the delete below, just like
                // an export error.
                exportFailed = true;
                ErrorLogger.INSTANCE.logError(openError);
            }

            // Runs only when the export above did not fail; a failed open or export, or an
            // exception escaping to the outer catch, skips the delete and flag.
            if (exportFailed) {
                return;
            }
            // Deleting the plain file frees its name for the rename of the encrypted copy below.
            currentDb.delete();
            // The encrypted flag goes into the separate PREF_OPEN preferences, opened with mode 0,
            // the private mode.
            editor = ctx.getSharedPreferences("PREF_OPEN", 0).edit();
            editor.putBoolean("isDBEncrypted", true);
            editor.apply();

            try {
                File targetDb = ctx.getDatabasePath(IdeeDatabaseHelper.dbName);
                Intrinsics.checkNotNullExpressionValue(targetDb, "ctx.getDatabasePath(Data…hBoardInfo.DATABASE_NAME)");
                // Renaming puts the encrypted copy under the original database name.
                encDb.renameTo(targetDb);
            } catch (Exception renameError) {
                ErrorLogger.INSTANCE.logError(renameError);
            }

        } catch (Exception error) {
            ErrorLogger.INSTANCE.logError(error);
        }
    }

    static {
        INSTANCE = new DatabaseEncryptor();
    }
}
