package com.BelbeNor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The checklist database. onCreate makes the seven tables empty: BelbeNor reads "no prefs row" as
 * a fresh install, inserts the single prefs row and loads birddata from the raw checklist.
 */
public class LifeDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lifedata.db";
    private static final int DATABASE_VERSION = 4;

    private static final String LOG_COLUMNS = "ref TEXT, no TEXT, cname TEXT, date TEXT, time TEXT, site TEXT, "
            + "longitude %1$s, latitude %1$s, accuracy %1$s, heard TEXT, photo TEXT, video TEXT, taped TEXT, "
            + "male TEXT, female TEXT, imm TEXT, dead TEXT, notes TEXT)";

    private static final String[] TABLES = {
        "CREATE TABLE birddata (_id INTEGER PRIMARY KEY, ref TEXT, cname TEXT, lname TEXT, species TEXT, "
            + "altname TEXT, filter TEXT, location TEXT, desc TEXT, url TEXT, alphasort NUMERIC, taxon NUMERIC, "
            + "stataus TEXT, statwa TEXT, statnt TEXT, statsa TEXT, statvic TEXT, statnsw TEXT, statqld TEXT, "
            + "stattas TEXT, statmcq TEXT, statxmas TEXT, statnflk TEXT, statlh TEXT, "
            + "lifetick TEXT, todaytick TEXT, quicktick TEXT, lastseen TEXT, lastplace TEXT, "
            + "lastseen1 TEXT, lastplace1 TEXT, photos INTEGER, sounds INTEGER, "
            + "watick TEXT, nttick TEXT, satick TEXT, victick TEXT, nswtick TEXT, qldtick TEXT, tastick TEXT, "
            + "mcqtick TEXT, xmastick TEXT, nflktick TEXT, lhtick TEXT, user1tick TEXT, user2tick TEXT, "
            + "langname TEXT, langurl TEXT)",
        "CREATE TABLE prefs (_id INTEGER PRIMARY KEY, version INTEGER, dbloaded TEXT, filter TEXT, region TEXT, "
            + "statusinc TEXT, species TEXT, status TEXT, language TEXT, province TEXT, country TEXT, "
            + "long REAL, lat REAL, loc TEXT, accuracy REAL, tick1name TEXT, tick2name TEXT, today TEXT)",
        "CREATE TABLE logdata (_id INTEGER PRIMARY KEY, " + String.format(LOG_COLUMNS, "REAL"),
        // A loaded log file keeps its GPS fields as the formatted text of the file.
        "CREATE TABLE tlogdata (_id INTEGER PRIMARY KEY, " + String.format(LOG_COLUMNS, "TEXT"),
        "CREATE TABLE ftable (fitem TEXT)",
        "CREATE TABLE phototable (ref TEXT, filename TEXT)",
        "CREATE TABLE soundtable (ref TEXT, filename TEXT)"
    };

    public LifeDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 4 is the only schema this code knows; there is no older one to convert.
    }

}
