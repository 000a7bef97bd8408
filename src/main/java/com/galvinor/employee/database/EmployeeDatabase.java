/*
 * Keeps the signed-in employee, an ad setting, a purchase hash, and a location tracker's log and
 * status in a local SQLite database. The outer class wraps DatabaseOpenHelper, and open must be
 * called first because every query and update uses the database it sets. pegawai, pengaturan,
 * removeads and statustracker are used as single-row tables: inserts delete the old rows first,
 * and updates have no WHERE clause, so they change every row. logtracker holds many rows keyed by
 * an autoincrement id. The value readers return 0, "" or false when their table is empty, while
 * the two cursor readers leave closing to the caller.
 */
package com.galvinor.employee.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.a.a_2;

public final class EmployeeDatabase {

    /**
     * Stays null until open runs, so calling any query or update first throws
     * NullPointerException.
     */
    private SQLiteDatabase database;
    private DatabaseOpenHelper helper;

    public EmployeeDatabase(Context context) {
        helper = new DatabaseOpenHelper(context);
    }

    public final void open() {
        // The first call creates the file through onCreate, or migrates it through onUpgrade when
        // the stored version is older.
        database = helper.getWritableDatabase();
        database.setLockingEnabled(false);
    }

    public final void close() {
        // Closes the database that open obtained. open must run again before further use.
        helper.close();
    }

    public final long insertPegawai(int idPerusahaan, String accessToken, String refreshToken) {
        // Deleting first leaves only the new row in the table. Employee id, name and checksums
        // start as 0 or empty until later updates fill them.
        database.execSQL("DELETE FROM pegawai");

        ContentValues values = new ContentValues();
        values.put("idperusahaan", idPerusahaan);
        values.put("idpegawai", 0);
        values.put("nama", "");
        values.put("checksum_pegawai", "");
        values.put("checksum_perusahaan", "");
        values.put("accesstoken", accessToken);
        values.put("refreshtoken", refreshToken);

        return database.insert("pegawai", null, values);
    }

    public final long updatePegawai(String nama, String idPegawai) {
        ContentValues values = new ContentValues();
        values.put("nama", nama);
        values.put("idpegawai", idPegawai);

        // With no WHERE clause, every pegawai row gets this name and id. The return value is the
        // number of rows changed, which is 0 if insertPegawai has not run.
        return database.update("pegawai", values, null, null);
    }

    public final long updateTokens(String accessToken, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put("accesstoken", accessToken);
        values.put("refreshtoken", refreshToken);

        // Same whole-table update as updatePegawai. It changes nothing and returns 0 when no
        // employee row exists.
        return database.update("pegawai", values, null, null);
    }

    public final void clearPegawai() {
        database.execSQL("DELETE FROM pegawai");
        database.execSQL("DELETE FROM logtracker");
        // The status row is reset to the values onCreate seeds rather than deleted, so
        // getTrackerStatus and updateTrackerStatus still find one row.
        database.execSQL("UPDATE statustracker SET status='off', interval=1, expired=''");
    }

    public final boolean isLoggedIn() {
        Cursor cPegawai = database.rawQuery("SELECT idperusahaan, idpegawai, nama, checksum_pegawai, checksum_perusahaan, accesstoken, refreshtoken " +
                "from pegawai", null);
        boolean loggedIn = false;
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            // Only idperusahaan decides the result, and the other selected columns are not read.
            // For example, after insertPegawai(5, ...) the column reads "5", which gives true. An
            // empty table gives false.
            loggedIn = !cPegawai.getString(cPegawai.getColumnIndex("idperusahaan")).equalsIgnoreCase("");
        }
        cPegawai.close();
        return loggedIn;
    }

    public final int getIdPerusahaan() {
        int idperusahaan = 0;
        Cursor cPegawai = database.rawQuery("SELECT idperusahaan from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            idperusahaan = cPegawai.getInt(cPegawai.getColumnIndex("idperusahaan"));
        }
        cPegawai.close();
        return idperusahaan;
    }

    public final int getIdPegawai() {
        int idpegawai = 0;
        Cursor cPegawai = database.rawQuery("SELECT idpegawai from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            // This reads 0 right after insertPegawai, until updatePegawai stores the real id.
            idpegawai = cPegawai.getInt(cPegawai.getColumnIndex("idpegawai"));
        }
        cPegawai.close();
        return idpegawai;
    }

    public final String getNama() {
        String nama = "";
        Cursor cPegawai = database.rawQuery("SELECT nama from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            nama = cPegawai.getString(cPegawai.getColumnIndex("nama"));
        }
        cPegawai.close();
        return nama;
    }

    public final String getAccessToken() {
        String accessToken = "";

        Cursor cPegawai = database.rawQuery("SELECT accesstoken from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            accessToken = cPegawai.getString(cPegawai.getColumnIndex("accesstoken"));
        }
        cPegawai.close();

        return accessToken;
    }

    public final String getRefreshToken() {
        String refreshToken = "";

        Cursor cPegawai = database.rawQuery("SELECT refreshtoken from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            refreshToken = cPegawai.getString(cPegawai.getColumnIndex("refreshtoken"));
        }
        cPegawai.close();

        return refreshToken;
    }

    public final String getAccessTokenOnly() {
        String accessToken = "";

        Cursor cPegawai = database.rawQuery("SELECT accesstoken from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            accessToken = cPegawai.getString(cPegawai.getColumnIndex("accesstoken"));
        }
        cPegawai.close();

        return accessToken;
    }

    /**
     * Fields stay at the defaults of a new a_2.Preferences when no row exists.
     */
    public final a_2.Preferences getPegawai() {
        a_2.Preferences pegawai = new a_2.Preferences();

        // Columns are looked up by name with getColumnIndex, so their order in the SELECT does not
        // matter. Tokens are not loaded into the result.
        Cursor cPegawai = database.rawQuery("SELECT idpegawai,idperusahaan,nama,checksum_perusahaan,checksum_pegawai from pegawai", null);

        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            pegawai.idPegawai = cPegawai.getInt(cPegawai.getColumnIndex("idpegawai"));
            pegawai.idPerusahaan = cPegawai.getInt(cPegawai.getColumnIndex("idperusahaan"));
            pegawai.nama = cPegawai.getString(cPegawai.getColumnIndex("nama"));
            pegawai.checksumPerusahaan = cPegawai.getString(cPegawai.getColumnIndex("checksum_perusahaan"));
            pegawai.checksumPegawai = cPegawai.getString(cPegawai.getColumnIndex("checksum_pegawai"));
        }
        cPegawai.close();

        return pegawai;
    }

    public final String getRefreshTokenOnly() {
        String refreshToken = "";

        Cursor cPegawai = database.rawQuery("SELECT refreshtoken from pegawai", null);
        if (cPegawai.getCount() > 0) {
            cPegawai.moveToFirst();
            refreshToken = cPegawai.getString(cPegawai.getColumnIndex("refreshtoken"));
        }
        cPegawai.close();

        return refreshToken;
    }

    public final boolean isRemoveAds() {
        String removeads = "";
        Cursor cPref = database.rawQuery("SELECT removeads from pengaturan", null);
        if (cPref.getCount() > 0) {
            cPref.moveToFirst();
            removeads = cPref.getString(cPref.getColumnIndex("removeads"));
        }
        cPref.close();

        // Only "y", in any case, gives true. "t" from the seed row, any other value, or an empty
        // table gives false.
        return removeads.equalsIgnoreCase("y");
    }

    public final long setRemoveAds(boolean status) {
        ContentValues values = new ContentValues();
        // Stores "y" or "t", the same two values isRemoveAds and disableRemoveAds use. The update
        // relies on the row seeded at create or upgrade; with an empty table it changes nothing
        // and returns 0.
        values.put("removeads", status ? "y" : "t");
        return database.update("pengaturan", values, null, null);
    }

    public final void disableRemoveAds() {
        database.execSQL("UPDATE pengaturan SET removeads='t'");
    }

    public final boolean isRemoveAdsPurchased() {
        Cursor cRemoveAds = database.rawQuery("SELECT * FROM removeads", null);
        boolean purchased = false;
        if (cRemoveAds.getCount() > 0) {
            cRemoveAds.moveToFirst();
            // Only the first row's hash is read, and any non-empty value counts as purchased.
            purchased = !cRemoveAds.getString(cRemoveAds.getColumnIndex("hash")).equalsIgnoreCase("");
        }
        cRemoveAds.close();
        return purchased;
    }

    public final long insertRemoveAdsHash(String hash) {
        // Deleting first leaves exactly one hash after a successful insert.
        database.execSQL("DELETE FROM removeads");

        ContentValues values = new ContentValues();
        values.put("hash", hash);
        return database.insert("removeads", null, values);
    }

    public final void clearRemoveAds() {
        database.execSQL("DELETE FROM removeads");
    }

    public final Cursor getTrackerLogs() {
        // waktu is text, so the order is lexical. It matches time order only when every value uses
        // one zero-padded format, from largest unit to smallest. The caller must close the cursor.
        return database.rawQuery("SELECT id, waktu, lat, lon FROM logtracker ORDER BY waktu ASC", null);
    }

    public final long insertTrackerLog(String waktu, double lat, double lon) {
        ContentValues values = new ContentValues();
        values.put("waktu", waktu);
        values.put("lat", lat);
        values.put("lon", lon);
        // The id comes from AUTOINCREMENT. insert returns the new row id, or -1 if the insert
        // fails.
        return database.insert("logtracker", null, values);
    }

    public final void deleteTrackerLog(int id) {
        // Removes the one row whose id came from insertTrackerLog or getTrackerLogs.
        database.execSQL("DELETE FROM logtracker WHERE id=" + id);
    }

    public final void updateTrackerStatus(String status, int interval, String expired) {
        // The values are bound as arguments. With no WHERE clause, this overwrites the single row
        // seeded at create or upgrade.
        database.execSQL("UPDATE statustracker SET status=?, interval=?, expired=?", new Object[]{status, interval, expired});
    }

    public final Cursor getTrackerStatus() {
        // Returns the single seeded row. The caller must close the cursor.
        return database.rawQuery("SELECT status, interval, expired FROM statustracker", null);
    }

    public static final class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            // Opening a file stored with a lower version runs onUpgrade. Raising this number needs
            // a matching step there and the same change in onCreate.
            super(context, "bssp.employee", null, 104);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // onCreate runs only for a new file, so it must build the whole current schema by
            // itself, and onUpgrade is not called after it.
            db.execSQL(
                    "CREATE TABLE pegawai (" +
                        "      idperusahaan         INTEGER," +
                        "   idpegawai            INTEGER," +
                        "   nama                 VARCHAR(100)," +
                        "   checksum_pegawai     VARCHAR(32)," +
                        "   checksum_perusahaan  VARCHAR(32)," +
                        "   accesstoken          TEXT," +
                        "   refreshtoken         TEXT" +
                        " );"
            );

            db.execSQL(
                    "CREATE TABLE pengaturan (" +
                            "       removeads    VARCHAR(1)" +
                            " );"
            );

            db.execSQL(
                    "CREATE TABLE removeads (" +
                        "   hash TEXT" +
                        ");"
            );

            db.execSQL(
                    "CREATE TABLE logtracker (" +
                        "   id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "   waktu       VARCHAR(19) NOT NULL," +
                        "   lat         DOUBLE," +
                        "   lon         DOUBLE" +
                        ");"
            );

            db.execSQL(
                    "CREATE TABLE statustracker (" +
                        "   status      VARCHAR(3) NOT NULL," +
                        "   interval    INT NOT NULL," +
                        "   expired     VARCHAR(19) NOT NULL" +
                        ");"
            );

            // Seed rows for the single-row tables. Without them, the updates in setRemoveAds and
            // updateTrackerStatus would change nothing.
            db.execSQL("INSERT INTO pengaturan VALUES('t')");
            db.execSQL("INSERT INTO statustracker VALUES('off',1,'')");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are separate ifs, not else-ifs, so they add up. A file at version 100 runs
            // all four steps, while one at 102 runs only the 103 and 104 steps.
            if (oldVersion < 101) {
                db.execSQL(
                        "CREATE TABLE pengaturan (" +
                                "      removeads    VARCHAR(1)" +
                                " );"
                );
                db.execSQL("INSERT INTO pengaturan VALUES('t')");
            }
            if (oldVersion < 102) {
                db.execSQL(
                        "CREATE TABLE removeads (" +
                                "   hash TEXT" +
                                ");"
                );
            }
            if (oldVersion < 103) {
                db.execSQL(
                        "CREATE TABLE logtracker (" +
                                "   id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "   waktu       VARCHAR(19) NOT NULL," +
                                "   lat         DOUBLE," +
                                "   lon         DOUBLE" +
                                ");"
                );
            }
            if (oldVersion < 104) {
                db.execSQL(
                        "CREATE TABLE statustracker (" +
                                "   status      VARCHAR(3) NOT NULL," +
                                "   interval    INT NOT NULL," +
                                "   expired     VARCHAR(19) NOT NULL" +
                                ");"
                );
                // Seeds the same starting status as onCreate, so an upgraded file behaves like a
                // new one.
                db.execSQL("INSERT INTO statustracker VALUES('off',1,'')");
            }
        }
    }
}
