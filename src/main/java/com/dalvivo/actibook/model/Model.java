/*
 * Defines the app's SQLite schema and its migrations, as an abstract base that opens one writable
 * database for each subclass. The database is opened in the constructor. For a new database the
 * helper calls onCreate, which builds all five tables at their current shape. For an older stored
 * version it calls onUpgrade, which walks forward through guarded steps. Subclasses then query
 * through the shared mDatabase field. A fresh install never runs onUpgrade, so the tables built in
 * onCreate must match the result of all the upgrade steps.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class Model extends SQLiteOpenHelper implements DatabaseConst
{
    /**
     * Writable handle opened once per instance and used by subclasses for every query and write.
     */
    protected SQLiteDatabase mDatabase = null;

    public Model(Context context)
    {
        // The helper compares version 11 with the stored version to choose between onCreate and
        // onUpgrade, so raising it needs a matching guarded block in onUpgrade.
        super(context, "actibook", null, 11);
        // Opening here means table creation or migration runs during construction, before any
        // subclass method can touch the database.
        mDatabase = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        /*
         * create tables for db
         */
        createBookmarkTable(db);
        createHistoryBookTable(db);
        createPageTable(db);
        createRegistryLinkTable(db);
        createBookGroupTable(db);
    }

    private void createBookmarkTable(SQLiteDatabase db)
    {
        // Bookmarks store both a URL and a book ID; the version 4 migration fills book_id for rows
        // created before that column existed.
        String bookmarkTable = "CREATE TABLE bookmark_master (id integer not null primary key, book_url text not null, book_id text not null, book_csid integer, page_num integer not null, page_name text not null )";
        db.execSQL(bookmarkTable);
    }

    private void createHistoryBookTable(SQLiteDatabase db)
    {
        // Already includes the columns later added by the version 6 to 11 steps, such as
        // book_group_id, is_in_bookshelf, book_csid and is_spread, so a new install starts at the
        // current shape.
        String historyBookTable = "CREATE TABLE history_book_master (id text, book_csid integer, password text, book_url text, user_id text, user_group_id text, author_string text, auth_version text, name text, title text, total text, " +
                "toright integer, cover integer, w text, h text, div_w text, div_h text, stepx text, stepy text, " +
                "xml_key text, book_music_file_name text, zooms text, zoom_levels text , is_parsing_name integer, is_parsing_title integer, " +
                "is_parsing_total integer, is_parsing_w integer, is_parsing_h integer, is_parsing_div integer, is_parsing_step integer, is_parsing_xml_key integer, is_parsing_book_music integer, " +
                "is_parsed_error integer, is_book_xml_parsed_local_only integer, is_having_cover integer, is_to_left integer, is_having_download_mode integer, is_having_nocache integer, " +
                "sort_no integer, is_download_completed integer, downloaded_file_count integer, downloaded_file_totalcount integer, " +
                "is_drm integer, book_group_id integer not null DEFAULT 0, history_date integer, is_readed integer, is_in_bookshelf integer, is_in_historylist integer, is_spread integer )";
        db.execSQL(historyBookTable);
    }

    private void createPageTable(SQLiteDatabase db)
    {
        // download_video defaults to 1, which PageModel reads back as true when a row is inserted
        // without that value.
        String pageTable = "CREATE TABLE page (book_id text not null , page_no integer not null , " +
                "download_video_size text, download_video integer not null DEFAULT 1 )";
        db.execSQL(pageTable);
    }

    private void createRegistryLinkTable(SQLiteDatabase db)
    {
        String registryLinkTable = "CREATE TABLE link (id integer primary key , book_id integer not null , " +
                "page_no integer not null , goto_page_no integer , url text , " +
                "comment text , kind integer not null )";
        db.execSQL(registryLinkTable);
    }

    private void createBookGroupTable(SQLiteDatabase db)
    {
        String table = "CREATE TABLE book_group_master (id integer not null primary key, book_group_name text, sort_no integer not null)";
        db.execSQL(table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only a database at exactly version 1 gets these three columns; later steps use "less
        // than" guards, so a jump from, say, 3 to 11 runs every block from 4 onward in order.
        if (oldVersion == 1 && newVersion > 1)
        {
            // Each step has its own try, so a failing statement skips the rest of that step only
            // and later steps still run.
            try
            {
                db.execSQL("ALTER TABLE history_book_master add is_download_mode_selected integer");
                db.execSQL("ALTER TABLE history_book_master add is_download_completed integer");
                db.execSQL("ALTER TABLE history_book_master add downloaded_file_count integer");
                db.execSQL("UPDATE history_book_master SET downloaded_file_count = 0");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(oldVersion < 4 && newVersion >= 4)
        {
            try {
                db.execSQL("ALTER TABLE history_book_master add is_drm TEXT");

                db.execSQL("ALTER TABLE bookmark_master add book_id TEXT");

                // Collects (id, book_url) pairs from the history table so each existing bookmark
                // can be matched to its book by URL.
                String sql = "SELECT id, book_url FROM history_book_master";
                Cursor c = db.rawQuery(sql, null);

                // Arrays are sized from the row count; for an empty history table both stay empty
                // and the bookmark pass below is skipped entirely.
                String bookID[] = new String[c.getCount()];
                String bookURL[] = new String[c.getCount()];

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i=0;i<c.getCount();i++) {
                        bookID[i] = c.getString(c.getColumnIndex("id"));
                        bookURL[i] = c.getString(c.getColumnIndex("book_url"));
                        c.moveToNext();
                    }
                    c.close();

                    String sql2 = "SELECT id, book_url FROM bookmark_master";
                    c = db.rawQuery(sql2, null);

                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        for (int i=0;i<c.getCount();i++) {
                            ContentValues cv = new ContentValues();

                            String val = "";

                            // Scans every history entry without stopping, so when two books share
                            // a URL the last match wins, and with no match book_id is stored as an
                            // empty string; e.g. bookmark URL U with history rows (A,U),(B,U) gets
                            // book_id B.
                            for(int j=0;j<bookURL.length;j++) {
                                if(bookURL[j].equals(c.getString(c.getColumnIndex("book_url")))){
                                    val = bookID[j];
                                }
                            }
                            cv.put("book_id", val);

                            String pk = c.getString(c.getColumnIndex("id"));
                            db.update("bookmark_master", cv, "id = '"+pk+"'", null);

                            c.moveToNext();
                        }
                    }
                    c.close();
                } else {
                    c.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 5)
        {
            try {

                // The page table first appears at version 5, so older databases get it created
                // here.
                createPageTable(db);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 6)
        {
            try {

                db.execSQL("ALTER TABLE history_book_master add book_group_id integer not null DEFAULT 0");
                db.execSQL("ALTER TABLE history_book_master add history_date integer");
                db.execSQL("ALTER TABLE history_book_master add is_readed integer");

                // All existing history rows are put into group 0 here and given is_readed 1 below.
                ContentValues cv = new ContentValues();
                cv.put("book_group_id", 0);
                db.update("history_book_master", cv, null, null);

                ContentValues cv1 = new ContentValues();
                cv1.put("is_readed", 1);// 既読状態にするか？ 0:未読 1:既読
                db.update("history_book_master", cv1, null, null);

                // Group and link tables are new at version 6, so they are created only on this
                // path.
                createBookGroupTable(db);
                createRegistryLinkTable(db);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 7)
        {
            try {

                db.execSQL("ALTER TABLE history_book_master add is_in_bookshelf integer");
                db.execSQL("ALTER TABLE history_book_master add is_in_historylist integer");

                // Books already stored stay visible in both the bookshelf and the history list,
                // because both flags are set to 1.
                ContentValues cv = new ContentValues();
                cv.put("is_in_bookshelf", 1);// 表示するかどうか
                db.update("history_book_master", cv, null, null);

                ContentValues cv1 = new ContentValues();
                cv1.put("is_in_historylist", 1);// 表示するかどうか
                db.update("history_book_master", cv1, null, null);

                createHistoryBookTable(db);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 8)
        {
            try {

                // User columns arrive at version 8; unlike the other steps, an exception here is
                // swallowed without printing.
                db.execSQL("ALTER TABLE history_book_master add user_id text");
                db.execSQL("ALTER TABLE history_book_master add user_group_id text");


            } catch (Exception e) {
            }
        }

        if(oldVersion < 9)
        {
            try {

                db.execSQL("ALTER TABLE history_book_master add is_having_nocache integer");
                db.execSQL("ALTER TABLE history_book_master add downloaded_file_totalcount integer");
                db.execSQL("UPDATE history_book_master SET downloaded_file_totalcount = 0");
                db.execSQL("UPDATE history_book_master SET is_having_download_mode = 1 WHERE is_having_streaming_mode = 1");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // book_csidカラムを追加
        if(oldVersion < 10)
        {
            try {

                db.execSQL("ALTER TABLE history_book_master add book_csid integer");
                db.execSQL("ALTER TABLE bookmark_master add book_csid integer");

                // Every row from before version 10 is assigned CSID 1, so lookups by book ID and
                // CSID find them under CSID 1.
                db.execSQL("UPDATE history_book_master SET book_csid = 1 ");
                db.execSQL("UPDATE bookmark_master SET book_csid = 1 ");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 見開き保存パラメータを追加
        if(oldVersion < 11)
        {
            try {

                db.execSQL("ALTER TABLE history_book_master add is_spread integer");
                // Books stored before version 11 default to spread display on (1).
                db.execSQL("UPDATE history_book_master SET is_spread = 1 ");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
