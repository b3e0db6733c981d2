/*
 * Holds the table and column names that DBIntentHelper builds its SQL from. Entry inherits the _ID
 * column from BaseColumns, which serves as the integer primary key.
 */
package de.tordeza.main.helper;

import android.provider.BaseColumns;

public final class DBIntentRecord {
    private DBIntentRecord(){}

    public static class Entry implements BaseColumns{
        public static final String TABLE_NAME = "IntentData";
        public static final String COLUMN_NAME_KEY = "Key";
        public static final String COLUMN_NAME_DATA = "Data";
    }
}
