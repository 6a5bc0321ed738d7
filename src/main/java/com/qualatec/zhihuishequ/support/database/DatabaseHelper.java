/*
 * Owns the app's SQLite schema through one shared SQLiteOpenHelper that getInstance creates from
 * the application context. A fresh install creates account_table and then thirteen other tables,
 * most of which keep the whole record in a json column next to a few plain columns such as userid
 * or villageid. An upgrade picks a single branch from the old version. That branch either rebuilds
 * one table, rebuilds everything, or rebuilds everything except accounts. The USERID-to-PARKING_NO
 * constants give callers column-name keys.
 */
package com.qualatec.zhihuishequ.support.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualatec.zhihuishequ.GlobalContext;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created once by getInstance and shared for the life of the process.
     */
    private static DatabaseHelper singleton = null;

    private static final String DATABASE_NAME = "zhihuishequ.db";

    // 数据库版本号
    private static final int DATABASE_VERSION = 18;
    
    /**
     * Despite the constant's name, this creates country_table, with city_id and city_name next to
     * the raw JSON.
     */
    static  final String CREATE_CITY_TABLE_SQL = "create table country_table("
            + "_id integer primary key autoincrement,"
            + "city_id text," + "city_name text," + "json text);";
    
    /**
     * Creates village_table, whose rows carry a country_id next to the raw JSON.
     */
    static final String CREATE_COUNTRY_TABLE_SQL = "create table village_table("
            + "_id integer primary key autoincrement,"
            + "country_id text,"
            + "json text);";
    
    static final String CREATE_FAVORITE_VILLAGE_TABLE_SQL = "create table favorite_village_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "type text,"
            + "villageid text,"
            + "village_name text,"
            + "json text);";
    
    /**
     * msgid is an integer here but text in govern_msg_table, so comparisons and sort order differ
     * between the two tables.
     */
    static final String CREATE_PROPERTY_MSG_TABLE_SQL = "create table property_msg_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "villageid text,"
            + "msgid integer,"
            + "type text,"
            + "date text,"
            + "json text);";

    static final String CREATE_PROPERTY_SERVICES_TABLE_SQL = "create table property_services_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "villageid text,"
            + "onlineServicesId text,"
            + "type text,"
            + "date text,"
            + "json text);";
    
    /**
     * This table keeps its payload in a column named str, while weather_detail_table uses json, so
     * readers must use the matching column name.
     */
    static final String CREATE_WEATHER_TABLE_SQL = "create table weather_table("
            + "_id integer primary key autoincrement,"
            + "villageid text,"
            + "cityname text,"
            + "str text);";
    
    static final String CREATE_WEATHER_DETAIL_TABLE_SQL = "create table weather_detail_table("
            + "_id integer primary key autoincrement,"
            + "villageid text,"
            + "cityname text,"
            + "json text);";


    /**
     * The missing trailing semicolon is harmless because execSQL runs a single statement.
     */
    static final String CREATE_ASK_TICKET_TABLE_SQL = "create table ask_ticket_table("
            + "_id integer primary key autoincrement,"
            + "ask_ticket_id text,"
            + "userid text,"
            + "villageid text,"
            + "end_time text,"
            + "json text)";

    static final String CREATE_GOVERN_MSG_TABLE_SQL = "create table govern_msg_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "villageid text,"
            + "msgid text,"
            + "type text,"
            + "date text,"
            + "json text);";

    /**
     * common_msg_table and nongxintong_msg_table name their key id rather than _id, and
     * account_table uses uid.
     */
    static final String CREATE_COMMON_MSG_TABLE_SQL = "create table common_msg_table("
            + "id integer primary key autoincrement,"
            + "msgid text,"
            + "msgtype text,"
            + "json text);";

    static final String CREATE_NONGXINTONG_MSG_TABLE_SQL = "create table nongxintong_msg_table("
            + "id integer primary key autoincrement,"
            + "userid text,"
            + "json text);";
    
    static final String CREATE_FORUM_POST_TABLE_SQL = "create table forum_post_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "postid text,"
            + "villageid text,"
            + "ismypost text,"
            + "json text);";
    
    static final String CREATE_FORUM_COMMENT_TABLE_SQL = "create table forum_comment_table("
            + "_id integer primary key autoincrement,"
            + "userid text,"
            + "postid text,"
            + "villageid text,"
            + "commentid text,"
            + "json text);";

    /**
     * account
     */
    static final String CREATE_ACCOUNT_TABLE_SQL = "create table account_table("
            + "uid integer primary key autoincrement,"
            // 用户唯一id
            + "userid text,"
            + "tel text,"
            + "password text,"
            + "idcard text,"
            + "sex text,"
            + "nickname text,"
            + "avatar_url text,"
            + "json text,"
            + "status varchar(10)" + ");";

    // 用户唯一id
    public static final String USERID = "userid";
    /**
     * TEL through AVATAR_URL match account_table column names, with PWD mapping to the password
     * column.
     */
    public static final String TEL = "tel";
    public static final String PWD = "password";
    public static final String IDCARD = "idcard";
    public static final String HOUSE_NO = "house_no";
    public static final String SEX = "sex";
    public static final String NICKNAME = "nickname";
    public static final String AVATAR_URL = "avatar_url";
    /**
     * 房屋类型
     */
    public static final String HOUSE_TYPE = "house_type";
    /**
     * 车位
     */
    public static final String PARKING_NO = "parking_no";


    /**
     * Package-private, so outside code goes through getInstance and shares one helper and one open
     * database.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists. account_table is created first, then every other
        // table.
        db.execSQL(CREATE_ACCOUNT_TABLE_SQL);
        createOtherTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // One branch runs, chosen by oldVersion alone, and the steps are not chained. From 16,
        // only property_msg_table is rebuilt. From 17, account_table is wiped and rebuilt, and
        // control falls through to rebuild the rest. From any other version, all non-account
        // tables are dropped and recreated, and account rows are kept.
        switch (oldVersion){
            case 16:
                deleteTableExceptAccount_16(db);
                createOtherTable_16(db);
                break;
            case 17:
                db.execSQL("DROP TABLE IF EXISTS " + "account_table");
                db.execSQL(CREATE_ACCOUNT_TABLE_SQL);
                // 继续执行 default，重建其他表
            default:
                // 删除其他表，只保留account
                deleteAllTableExceptAccount(db);
                createOtherTable(db);
                break;

        }

    }

    /**
     * 单例模式
     */
    public synchronized static DatabaseHelper getInstance() {
        // Synchronized so that concurrent first calls create only one helper. GlobalContext must
        // already hold the application instance.
        if (singleton == null)
            singleton = new DatabaseHelper(GlobalContext.getInstance());
        return singleton;
    }

    /**
     * Each CREATE TABLE has no IF NOT EXISTS and throws if the table is already there. This is why
     * the upgrade paths drop the tables before calling it.
     */
    private void createOtherTable(SQLiteDatabase db){
        db.execSQL(CREATE_CITY_TABLE_SQL);
        db.execSQL(CREATE_COUNTRY_TABLE_SQL);
        db.execSQL(CREATE_FAVORITE_VILLAGE_TABLE_SQL);
        db.execSQL(CREATE_PROPERTY_MSG_TABLE_SQL);
        db.execSQL(CREATE_PROPERTY_SERVICES_TABLE_SQL);
        db.execSQL(CREATE_WEATHER_TABLE_SQL);
        db.execSQL(CREATE_WEATHER_DETAIL_TABLE_SQL);
        db.execSQL(CREATE_ASK_TICKET_TABLE_SQL);
        db.execSQL(CREATE_GOVERN_MSG_TABLE_SQL);
        db.execSQL(CREATE_COMMON_MSG_TABLE_SQL);
        db.execSQL(CREATE_NONGXINTONG_MSG_TABLE_SQL);
        db.execSQL(CREATE_FORUM_POST_TABLE_SQL);
        db.execSQL(CREATE_FORUM_COMMENT_TABLE_SQL);
    }

    /**
     * IF EXISTS lets this run on databases where some of these tables were never created. This
     * list must cover every table in createOtherTable, or the rebuild that follows fails on an
     * existing table.
     */
    private void deleteAllTableExceptAccount(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + "country_table");
        db.execSQL("DROP TABLE IF EXISTS " + "village_table");
        db.execSQL("DROP TABLE IF EXISTS " + "favorite_village_table");
        db.execSQL("DROP TABLE IF EXISTS " + "property_msg_table");
        db.execSQL("DROP TABLE IF EXISTS " + "property_services_table");
        db.execSQL("DROP TABLE IF EXISTS " + "weather_table");
        db.execSQL("DROP TABLE IF EXISTS " + "weather_detail_table");
        db.execSQL("DROP TABLE IF EXISTS " + "ask_ticket_table");
        db.execSQL("DROP TABLE IF EXISTS " + "govern_msg_table");
        db.execSQL("DROP TABLE IF EXISTS " + "common_msg_table");
        db.execSQL("DROP TABLE IF EXISTS " + "forum_post_table");
        db.execSQL("DROP TABLE IF EXISTS " + "forum_comment_table");
        db.execSQL("DROP TABLE IF EXISTS " + "nongxintong_msg_table");
    }

    //=======================================从VERSION="16" 版本的升级修改=========================
    private void createOtherTable_16(SQLiteDatabase db) {
        // Paired with deleteTableExceptAccount_16, so an upgrade from version 16 discards only the
        // rows of property_msg_table.
        db.execSQL(CREATE_PROPERTY_MSG_TABLE_SQL);
    }

    private void deleteTableExceptAccount_16(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "property_msg_table");
    }


}
