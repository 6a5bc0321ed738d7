/*
 * Stores and loads the app's account, location, message, weather, ticket and forum objects in a
 * local SQLite database obtained from DatabaseHelper. Almost every table keeps a few plain key
 * columns for filtering plus a text column holding the whole object serialised by Gson. Readers
 * decode that JSON and then, in several cases, overwrite some fields from the key columns, so the
 * columns win over the stored JSON. Writers mostly follow one upsert pattern: query the key
 * through the readable handle, then update the matching rows or insert a new one through the
 * writable handle. Paged readers turn a 1-based pageNo and a pageLines size into LIMIT/OFFSET, and
 * several use QueryFlag to page before or after an anchor key.
 */
package com.qualatec.zhihuishequ.support.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qualatec.zhihuishequ.data.AskTicket;
import com.qualatec.zhihuishequ.data.City;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.data.Country;
import com.qualatec.zhihuishequ.data.ForumComment;
import com.qualatec.zhihuishequ.data.ForumPost;
import com.qualatec.zhihuishequ.data.GovernMsg;
import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.NongXinTongQGMsg;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.data.WeatherInfo;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps no state besides the two database handles, so every method works directly on the database
 * and runs on the caller's thread.
 */
public class DatabaseManager {

    /**
     * Paging direction relative to an anchor key: BACKWARD selects keys smaller than the anchor in
     * descending order, FORWARD selects larger keys in ascending order; a null flag makes the
     * paged readers return null.
     */
    public enum QueryFlag {
        FORWARD, BACKWARD
    };

    /**
     * Created on the first getInstance call and reused after that; it stays null until then.
     */
    private static DatabaseManager singleton = null;

    /**
     * Writable handle; every insert, update, delete and execSQL in this class goes through it.
     */
    private SQLiteDatabase wsd = null;
    /**
     * Readable handle; every query goes through it, including the existence checks that decide
     * between update and insert.
     */
    private SQLiteDatabase rsd = null;

    /**
     * Private so that instances only come from getInstance, which sets both handles right after
     * construction.
     */
    private DatabaseManager() {

    }

    /**
     * On the first call it opens both handles from the DatabaseHelper singleton and caches a new
     * instance; later calls skip the block and return the same object with the same handles.
     */
    public static DatabaseManager getInstance() {
        if (singleton == null) {
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            SQLiteDatabase wsd = dbh.getWritableDatabase();
            SQLiteDatabase rsd = dbh.getReadableDatabase();
            singleton = new DatabaseManager();
            singleton.wsd = wsd;
            singleton.rsd = rsd;
        }
        return singleton;
    }

    /**
     * Returns the account row whose userid matches, or null when there is none. Each column is
     * copied into the matching User field; only the first row is used even if several share the
     * userid. The json column holds a Gson array of House objects; when it is null or malformed
     * the account is still returned, just without a house list.
     */
    @SuppressWarnings("unchecked")
    public User getAccount(String id) {
        User account = null;
        String sql = "select * from account_table where userid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{id});
        if (c.moveToNext()) {
            account = new User();

            // uid and status are read here but not in getAccountList, and addOrUpdateAccount
            // writes a status value but no uid value.
            int colid = c.getColumnIndex("uid");
            account.uid = c.getString(colid);

            colid = c.getColumnIndex("userid");
            account.userId = c.getString(colid);

            colid = c.getColumnIndex("tel");
            account.mobileNo = c.getString(colid);

            colid = c.getColumnIndex("sex");
            account.sex = c.getString(colid);

            colid = c.getColumnIndex("password");
            account.pwd = c.getString(colid);

            colid = c.getColumnIndex("idcard");
            account.cardIden = c.getString(colid);

            colid = c.getColumnIndex("nickname");
            account.nickName = c.getString(colid);

            colid = c.getColumnIndex("avatar_url");
            account.userLogo = c.getString(colid);

            colid = c.getColumnIndex("status");
            account.status = c.getString(colid);

            colid = c.getColumnIndex("json");
            // A null column skips parsing entirely; a malformed string makes Gson throw
            // JsonSyntaxException, which is only logged, so houseList keeps its default. If the
            // column holds the text "null", Gson yields null and houseList becomes null.
            String json = c.getString(colid);
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    ArrayList<House> houseList = gson.fromJson(json, new TypeToken<ArrayList<House>>() {
                    }.getType());
                    account.houseList = houseList;
                } catch (JsonSyntaxException e) {
                    AppLogger.e(e.getMessage());
                }
            }
            // The cursor is closed on both branches so no read leaves it open.
            c.close();
        } else {
            c.close();
        }

        return account;
    }

    /**
     * Reads every account row into a list, which is empty when the table has no rows. Unlike
     * getAccount, uid and status are not copied, so those fields keep their defaults on the
     * returned users.
     */
    public List<User> getAccountList() {
        List<User> userList = new ArrayList<User>();

        String sql = "select * from account_table";
        Cursor c = rsd.rawQuery(sql, null);
        while (c.moveToNext()) {
            User user = new User();

            int colid = c.getColumnIndex("userid");
            user.userId = c.getString(colid);

            colid = c.getColumnIndex("tel");
            user.mobileNo = c.getString(colid);

            colid = c.getColumnIndex("sex");
            user.sex = c.getString(colid);

            colid = c.getColumnIndex("password");
            user.pwd = c.getString(colid);

            colid = c.getColumnIndex("idcard");
            user.cardIden = c.getString(colid);

            colid = c.getColumnIndex("nickname");
            user.nickName = c.getString(colid);

            colid = c.getColumnIndex("avatar_url");
            user.userLogo = c.getString(colid);

            colid = c.getColumnIndex("json");
            String json = c.getString(colid);
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    ArrayList<House> houseList = gson.fromJson(json, new TypeToken<ArrayList<House>>() {
                    }.getType());
                    user.houseList = houseList;
                } catch (JsonSyntaxException e) {
                    AppLogger.e(e.getMessage());
                }
            }

            // A row whose house JSON fails to parse is still added, only without houses.
            userList.add(user);
        }
        c.close();

        return userList;
    }

    /**
     * Removes every row with this userid. The result is false only when execSQL throws
     * SQLException; matching no rows still returns true.
     */
    public boolean deleteAccount(String userId) {
        boolean flag = true;
        String sql = "delete from account_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Upsert keyed on userid. All profile fields and the status go into ContentValues; houseList
     * is serialised with Gson, and a null list becomes the text "null", which getAccount later
     * reads back as a null list.
     */
    public boolean addOrUpdateAccount(User account) {
        ContentValues cv = new ContentValues();
        cv.put("userid", account.userId);
        cv.put("tel", account.mobileNo);
        cv.put("sex", account.sex);
        cv.put("password", account.pwd);
        cv.put("idcard", account.cardIden);
        cv.put("nickname", account.nickName);
        cv.put("avatar_url", account.userLogo);

        Gson gson = new Gson();
        String json = gson.toJson(account.houseList);
        cv.put("json", json);

        cv.put("status", account.status);

        // The existence check uses the readable handle; the result decides between update and
        // insert.
        Cursor c = rsd.query("account_table", null, "userid=?", new String[]{account.userId}, null,
                null, null);
        boolean res = false;
        // The do/while(false) runs once and lets break skip the insert after an update. The
        // update's row count is not checked, so an existing account always gives true; only an
        // insert returning -1 gives false.
        do {
            if (c != null && c.getCount() > 0) {
                wsd.update("account_table", cv, "userid=?", new String[]{account.userId});
                c.close();
                res = true;
                break;
            }
            c.close();
            res = (-1 != wsd.insert("account_table", null, cv));
        } while (false);

        return res;
    }

    /**
     * Looks up one favourite by user and village and returns null when there is no row or its JSON
     * is malformed. The village is decoded from the json column, then districtId, districtName and
     * type are overwritten from their own columns, so the columns are what callers see.
     */
    public Village getFavoriteVillage(String userId, String villageId) {
        Village village = null;
        String sql = "select * from favorite_village_table where userid = ? and villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId, villageId});
        if (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                village = gson.fromJson(json, Village.class);

                int colid = c.getColumnIndex("villageid");
                village.districtId = c.getString(colid);

                colid = c.getColumnIndex("village_name");
                village.districtName = c.getString(colid);

                colid = c.getColumnIndex("type");
                village.type = c.getString(colid);

                c.close();
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                c.close();
                return null;
            }
        } else {
            c.close();
        }

        return village;
    }

    /**
     * Returns all of a user's favourite villages, or an empty list when there are none. A single
     * row with malformed JSON makes the whole call return null rather than a partial list, so
     * callers must handle null as well as empty.
     */
    public List<Village> getFavoriteVillageList(String userId) {
        List<Village> villageList = new ArrayList<Village>();
        String sql = "select * from favorite_village_table where userid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId});
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                Village village = gson.fromJson(json, Village.class);

                int colid = c.getColumnIndex("villageid");
                village.districtId = c.getString(colid);

                colid = c.getColumnIndex("village_name");
                village.districtName = c.getString(colid);

                colid = c.getColumnIndex("type");
                village.type = c.getString(colid);

                // Column values replace the JSON ones for the id, name and type, just as in
                // getFavoriteVillage.
                villageList.add(village);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                c.close();
                return null;
            }
        }

        c.close();
        return villageList;
    }

    /**
     * Replaces the user's whole favourite set: every existing row is deleted, then one row is
     * inserted per village in list order. The type column is always written as "0" here while the
     * JSON keeps the village's own type; getFavoriteVillage reads the column, so readers see "0".
     * A failed insert returns false at once, and the delete and any earlier inserts stay in place
     * because no transaction wraps them.
     */
    public boolean updateFavoriteVillage(String userId, List<Village> villageList) {
        boolean flag = false;
        try {
            String sql = "delete from favorite_village_table where userid = ?";
            wsd.execSQL(sql, new Object[]{userId});

            for (int i = 0; i < villageList.size(); ++i) {
                ContentValues cv = new ContentValues();
                Village village = villageList.get(i);
                cv.put("userid", userId);
                cv.put("villageid", village.districtId);
                cv.put("village_name", village.districtName);
                cv.put("type", "0");
                Gson gson = new Gson();
                String json = gson.toJson(village);
                cv.put("json", json);

                if (-1 == wsd.insert("favorite_village_table", null, cv)) {
                    return flag;
                }
            }
            // Reached only when every insert succeeded; an empty list therefore clears the user's
            // favourites and returns true.
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Upsert keyed on the pair (userid, villageid). Unlike updateFavoriteVillage it stores the
     * village's own type. The update branch does not check the row count and returns true; only a
     * failed insert gives false.
     */
    public boolean addOrUpdateFavoriteVillage(String userId, Village village) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", village.districtId);
        cv.put("village_name", village.districtName);
        cv.put("type", village.type);
        Gson gson = new Gson();
        String json = gson.toJson(village);
        cv.put("json", json);

        String sql = "select * from favorite_village_table where userid = ? and villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId, village.districtId});
        if (c != null && c.getCount() > 0) {
            wsd.update("favorite_village_table", cv, "userid=? and villageid=?",
                    new String[]{userId, village.districtId});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("favorite_village_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Deletes every favourite of the user; false only if execSQL throws.
     */
    public boolean deleteFavoriteVillage(String userId) {
        boolean flag = true;
        String sql = "delete from favorite_village_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Deletes a single favourite identified by user and village; deleting nothing still returns
     * true.
     */
    public boolean deleteFavoriteVillage(String userId, String villageId) {
        boolean flag = true;
        String sql = "delete from favorite_village_table where userid = ? and villageid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId, villageId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * country_table holds one row per city keyed by city_id; its json column is a Gson array of
     * Country stored into areaInfo. The loop breaks after the first row, so only one match is
     * used, and null is returned when none exists. A malformed array is logged and leaves areaInfo
     * unset while the city is still returned.
     */
    @SuppressWarnings("unchecked")
    public City getCity(String cityId) {
        City city = null;

        String sql = "select * from country_table where city_id = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{cityId});
        while (c.moveToNext()) {

            city = new City();
            int colid = c.getColumnIndex("city_id");
            city.districtId = c.getString(colid);

            colid = c.getColumnIndex("city_name");
            city.districtName = c.getString(colid);

            String json = c.getString(c.getColumnIndex("json"));
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    ArrayList<Country> countryList = gson.fromJson(json, new TypeToken<ArrayList<Country>>() {
                    }.getType());
                    city.areaInfo = countryList;
                } catch (JsonSyntaxException e) {
                    AppLogger.e(e.getMessage());
                }
            }

            break;
        }

        c.close();
        return city;
    }

    /**
     * Same mapping as getCity(String) but for every row, giving an empty list for an empty table.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<City> getCity() {
        ArrayList<City> cityList = new ArrayList<City>();

        String sql = "select * from country_table";
        Cursor c = rsd.rawQuery(sql, null);
        while (c.moveToNext()) {

            City city = new City();
            int colid = c.getColumnIndex("city_id");
            city.districtId = c.getString(colid);

            colid = c.getColumnIndex("city_name");
            city.districtName = c.getString(colid);

            String json = c.getString(c.getColumnIndex("json"));
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    ArrayList<Country> countryList = gson.fromJson(json, new TypeToken<ArrayList<Country>>() {
                    }.getType());
                    city.areaInfo = countryList;
                } catch (JsonSyntaxException e) {
                    AppLogger.e(e.getMessage());
                }
            }

            cityList.add(city);
        }

        c.close();
        return cityList;
    }

    /**
     * Replaces only the json column of the city's row, leaving id and name as they are.
     * SQLiteDatabase.update returns the number of rows changed, so a city_id with no row changes
     * nothing and this still returns true.
     */
    public boolean updateCity(String cityId, ArrayList<Country> countryList) {
        ContentValues cv = new ContentValues();
        Gson gson = new Gson();
        String json = gson.toJson(countryList);
        cv.put("json", json);
        int ret = wsd.update("country_table", cv, "city_id=?", new String[]{cityId});

        return (-1 != ret);
    }

    /**
     * Upserts each city by city_id in list order. json is put only when areaInfo is non-null, so
     * updating a city with a null areaInfo leaves its stored country array unchanged, while
     * inserting one leaves the column at its default. The first failed insert returns false and
     * the cities already written stay written; an empty list returns true.
     */
    public boolean addOrUpdateCity(ArrayList<City> cityList) {

        for (int i = 0; i < cityList.size(); ++i) {
            City city = cityList.get(i);

            ContentValues cv = new ContentValues();
            cv.put("city_id", city.districtId);
            cv.put("city_name", city.districtName);
            if (null != city.areaInfo) {
                Gson gson = new Gson();
                String json = gson.toJson(city.areaInfo);
                cv.put("json", json);
            }

            Cursor c = rsd.query("country_table", null, "city_id=?", new String[]{city.districtId},
                    null, null, null);
            // Runs once; break skips the insert after updating an existing city.
            do {
                if (c != null && c.getCount() > 0) {
                    c.close();
                    wsd.update("country_table", cv, "city_id=?", new String[]{city.districtId});
                    break;
                }
                c.close();
                if (-1 == wsd.insert("country_table", null, cv)) {
                    return false;
                }
            } while (false);
        }
        return true;
    }

    /**
     * village_table is keyed by country_id, and its json column is a Gson array of Village stored
     * into villageList. Only districtId comes from a column; the first matching row is used and
     * null is returned when none exists. Malformed JSON is logged and the country is returned
     * without villages.
     */
    @SuppressWarnings("unchecked")
    public Country getCountry(String countryId) {
        Country country = null;
        String sql = "select * from village_table where country_id = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{countryId});
        while (c.moveToNext()) {
            country = new Country();
            int colid = c.getColumnIndex("country_id");
            country.districtId = c.getString(colid);

            colid = c.getColumnIndex("json");
            String json = c.getString(colid);

            Gson gson = new Gson();
            try {
                ArrayList<Village> villageList = gson.fromJson(json, new TypeToken<ArrayList<Village>>() {
                }.getType());
                country.villageList = villageList;
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
            }

            break;
        }
        c.close();
        return country;
    }

    /**
     * Upsert of one country row by country_id. The village list is serialised whole, so the stored
     * array always replaces the previous one rather than merging with it. Returns false only when
     * the insert fails.
     */
    public boolean addOrUpdateCountry(Country country) {
        ContentValues cv = new ContentValues();

        cv.put("country_id", country.districtId);

        Gson gson = new Gson();
        String json = gson.toJson(country.villageList);
        cv.put("json", json);

        Cursor c = rsd.query("village_table", null, "country_id=?", new String[]{country.districtId},
                null, null, null);

        do {
            if (c != null && c.getCount() > 0) {
                c.close();
                wsd.update("village_table", cv, "country_id=?", new String[]{country.districtId});
                break;
            }

            c.close();

            if (-1 == wsd.insert("village_table", null, cv)) {
                return false;
            }
        } while (false);

        return true;
    }

    /**
     * Stores each message through the single-message overload and stops with false at the first
     * failure, leaving the earlier messages stored. A null list returns false and an empty list
     * returns true.
     */
    public boolean addOrUpdateGovernMsg(String userId, String villageId, List<GovernMsg> msgList) {
        boolean flag = false;
        if (null != msgList) {
            for (int i = 0; i < msgList.size(); ++i) {
                GovernMsg msg = msgList.get(i);
                if (!addOrUpdateGovernMsg(userId, villageId, msg)) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Upsert keyed on msgid alone, not on user or village. If a row with this msgid exists under
     * another user or village, it is overwritten, including its userid and villageid columns. Only
     * a failed insert returns false.
     */
    public boolean addOrUpdateGovernMsg(String userId, String villageId, GovernMsg msg) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("msgid", msg.msgId);
        cv.put("date", msg.sendTime);
        cv.put("type", msg.msgType);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);

        String sql = "select * from govern_msg_table where msgid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{msg.msgId});
        if (c != null && c.getCount() > 0) {
            wsd.update("govern_msg_table", cv, "msgid=?", new String[]{msg.msgId});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("govern_msg_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Deletes every government message stored for the user.
     */
    public boolean deleteGovernMsg(String userId) {
        boolean flag = true;
        String sql = "delete from govern_msg_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Loads one page of messages whose msgid is below the anchor msgId, newest msgid first. The
     * offset is (pageNo - 1) * pageLines, so pageNo counts from 1: for pageNo 3 and pageLines 10
     * the SQL ends with limit 10 offset 20.
     */
    public List<GovernMsg> getGovernMsg(String userId, String villageId, String msgId, String msgType, int pageNo,
                                        int pageLines) {
        String sql = "select * from govern_msg_table " + "where userid = ? and villageid = ?"
                + " and type = ? and msgid < ? order by msgid desc limit " + pageLines
                + " offset " + (pageNo - 1) * pageLines;
        return getGovernMsg(sql, new String[]{userId, villageId, msgType, msgId});
    }

    /**
     * For SQL that has no ? placeholders; passes null selection arguments to the shared reader.
     */
    private List<GovernMsg> getGovernMsg(String sql) {
        return getGovernMsg(sql, null);
    }

    /**
     * Shared reader: decodes each row's json and sets msg.id from the _id column. If any row's
     * JSON is malformed, the list is cleared and returned empty, so callers cannot tell a corrupt
     * page from no data.
     */
    private List<GovernMsg> getGovernMsg(String sql, String[] selectionArgs) {
        ArrayList<GovernMsg> msgList = new ArrayList<GovernMsg>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                GovernMsg msg = gson.fromJson(json, GovernMsg.class);
                int colid = c.getColumnIndex("_id");
                msg.id = c.getString(colid);
                msgList.add(msg);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                msgList.clear();
                c.close();
                return msgList;
            }
        }

        c.close();
        return msgList;
    }

    /**
     * First-page variant with no anchor: rows matching user, village and type, highest msgid
     * first; pageNo 1 with pageLines 20 gives limit 20 offset 0.
     */
    public List<GovernMsg> getGovernMsg(String userId, String villageId, String msgType, int pageNo, int pageLines) {
        String sql = "select * from govern_msg_table " + "where userid = ? and villageid = ?"
                + " and type = ? order by msgid desc limit " + pageLines + " offset "
                + (pageNo - 1) * pageLines;
        return getGovernMsg(sql, new String[]{userId, villageId, msgType});
    }

    /**
     * Deletes one message type for a user in one village; false only if execSQL throws.
     */
    public boolean deleteGovernMsg(String userId, String villageId, String msgType) {
        boolean flag = true;
        String sql = "delete from govern_msg_table where userid = ? and villageid = ?"
                + " and type = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId, villageId, msgType});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Deletes rows by service id and type, whatever user or village they belong to.
     */
    public boolean deletePropertyServices(String onlineServicesId, String onlineServicesType) {
        boolean flag = true;
        String sql = "delete from property_services_table where onlineServicesId = ? and type = ?";
        try {
            wsd.execSQL(sql, new Object[]{onlineServicesId, onlineServicesType});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Plain insert with no existence check, so calling it twice for the same service stores two
     * rows. It sets isRead to "0" on the caller's object before serialising, so that change is
     * visible to the caller too.
     */
    public boolean addPropertyServices(String userId, String villageId, String onlineServicesId,
                                       PropertyServicesMsg msg) {
        boolean flag = true;

        msg.isRead = "0";
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("date", msg.createDate);
        cv.put("type", msg.onlineServicesType);
        cv.put("onlineServicesId", onlineServicesId);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);

        if (-1 == wsd.insert("property_services_table", null, cv)) {
            flag = false;
        }

        return flag;
    }

    /**
     * Upserts each message using its own isRead as the status and its onlineServicesId passed
     * through Long.valueOf(...).toString() as the key text. It stops with false at the first
     * failure, leaving earlier rows written; an empty list returns true.
     */
    public boolean addOrUpdatePropertyServices(String userId, String villageId, List<PropertyServicesMsg> msgList) {
        boolean flag = true;
        for (int i = 0; i < msgList.size(); ++i) {
            PropertyServicesMsg msg = msgList.get(i);
            if (!addOrUpdatePropertyServices(userId, villageId, msg.isRead, Long.valueOf(msg.onlineServicesId)
                    .toString(), msg)) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * Upsert keyed on (userid, onlineServicesId, type, villageid). status overwrites msg.isRead on
     * the caller's object before the JSON is built, so the stored JSON carries it. Matching rows
     * are found by the composite key, but only the first match's _id is updated.
     */
    public boolean addOrUpdatePropertyServices(String userId, String villageId, String status,
                                               String onlineServicesId, PropertyServicesMsg msg) {
        boolean flag = true;

        msg.isRead = status;

        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("date", msg.createDate);
        cv.put("type", msg.onlineServicesType);
        cv.put("onlineServicesId", onlineServicesId);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);

        String sql = "select * from property_services_table where userid = ? and onlineServicesId = ?"
                + " and type = ? and villageid = ?";
        // String.valueOf turns onlineServicesType into text for the bind argument, so the match
        // does not depend on that field's Java type.
        Cursor c = rsd.rawQuery(sql, new String[]{userId, onlineServicesId, String.valueOf(msg.onlineServicesType), villageId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            int colid = c.getColumnIndex("_id");
            String id = c.getString(colid);

            wsd.update("property_services_table", cv, "_id=?", new String[]{id});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("property_services_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Update-only: it never inserts and returns false when no row is found. createDate must
     * contain a space; otherwise it logs, returns false and changes nothing. The date column gets
     * only the text before the first space, so a createDate of "day time" stores "day", whereas
     * the add methods store createDate whole.
     */
    public boolean updatePropertyServices(String userId, String villageId, String status, String onlineServicesId,
                                          PropertyServicesMsg msg) {
        boolean flag = true;
        int pos = msg.createDate.indexOf(' ');
        if (-1 == pos) {
            AppLogger.e("DatabaseManager.addOrUpdatePropertyServices, date format is invalid:" + msg.createDate);
            flag = false;
        } else {

            msg.isRead = status;

            String date = msg.createDate.substring(0, pos);
            ContentValues cv = new ContentValues();
            cv.put("userid", userId);
            cv.put("villageid", villageId);
            cv.put("date", date);
            cv.put("type", msg.onlineServicesType);
            cv.put("onlineServicesId", onlineServicesId);
            Gson gson = new Gson();
            String json = gson.toJson(msg);
            cv.put("json", json);

            String sql;
            String[] selectionArgs;
            // A non-empty msg.id is taken as the row's _id and used directly; otherwise the row is
            // found by the same composite key that addOrUpdatePropertyServices uses.
            if (null != msg.id && !TextUtils.isEmpty(msg.id)) {
                sql = "select * from property_services_table where _id = ?";
                selectionArgs = new String[]{msg.id};
            } else {
                sql = "select * from property_services_table where userid = ? and onlineServicesId = ?"
                        + " and type = ? and villageid = ?";
                selectionArgs = new String[]{userId, onlineServicesId, String.valueOf(msg.onlineServicesType), villageId};
            }

            Cursor c = rsd.rawQuery(sql, selectionArgs);
            // Only the first matching row's _id is updated, even if the composite key matches
            // several rows.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();
                int colid = c.getColumnIndex("_id");
                String id = c.getString(colid);

                wsd.update("property_services_table", cv, "_id=?",
                        new String[]{id});
                c.close();
            } else {
                c.close();
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Deletes every property-service row stored for the user.
     */
    public boolean deletePropertyServices(String userId) {
        boolean flag = true;
        String sql = "delete from property_services_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Pages relative to an anchor service id: BACKWARD gives "onlineServicesId < ? order by date
     * desc", FORWARD gives "onlineServicesId > ? order by date asc". The id filters the rows but
     * the order is by the date column, not by the id. A null queryFlag returns null before any
     * query runs.
     */
    public List<PropertyServicesMsg> getPropertyServices(String userId, String villageId, String onlineServicesId,
                                                         QueryFlag queryFlag, String msgType, int pageNo, int pageLines) {
        String flag;
        String order;
        if (QueryFlag.BACKWARD == queryFlag) {
            flag = " < ";
            order = " desc ";
        } else if (QueryFlag.FORWARD == queryFlag) {
            flag = " > ";
            order = " asc ";
        } else {
            return null;
        }

        String sql = "select * from property_services_table " + "where userid = ? and villageid = ?"
                + " and type = ? and onlineServicesId" + flag + "?"
                + " order by date" + order + " limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
        return getPropertyServices(sql, new String[]{userId, villageId, msgType, onlineServicesId});
    }

    /**
     * Newest-first page by the date column for one user, village and type, with no anchor.
     */
    public List<PropertyServicesMsg> getPropertyServices(String userId, String villageId, String msgType, int pageNo,
                                                         int pageLines) {
        String sql = "select * from property_services_table " + "where userid = ? and villageid = ?"
                + " and type = ? order by date desc limit " + pageLines + " offset "
                + (pageNo - 1) * pageLines;
        return getPropertyServices(sql, new String[]{userId, villageId, msgType});
    }

    /**
     * Runs caller-built SQL with no placeholders; the SQL must select the json and _id columns,
     * because the reader fetches both.
     */
    public List<PropertyServicesMsg> getPropertyServices(String sql) {
        return getPropertyServices(sql, null);
    }

    /**
     * Decodes each row's json and sets msg.id from _id. Any malformed row empties and returns the
     * list.
     */
    private List<PropertyServicesMsg> getPropertyServices(String sql, String[] selectionArgs) {
        ArrayList<PropertyServicesMsg> msgList = new ArrayList<PropertyServicesMsg>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                PropertyServicesMsg msg = gson.fromJson(json, PropertyServicesMsg.class);
                int colid = c.getColumnIndex("_id");
                msg.id = c.getString(colid);
                msgList.add(msg);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                msgList.clear();
                c.close();
                return msgList;
            }
        }

        c.close();
        return msgList;
    }

    /**
     * weather_table keeps one row per villageid, with cityname copied from weather.mCity. Unlike
     * most tables, the JSON goes into the str column, which getWeather reads. Existing rows are
     * updated without a result check; only a failed insert returns false.
     */
    public boolean addOrUpdateWeather(String villageId, WeatherInfo weather) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("villageid", villageId);
        cv.put("cityname", weather.mCity);
        Gson gson = new Gson();
        String json = gson.toJson(weather);
        cv.put("str", json);

        String sql = "select * from weather_table where villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{villageId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            wsd.update("weather_table", cv, "villageid=?",
                    new String[]{villageId});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("weather_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Upsert keyed on cityname alone; villageid is not set, so a row inserted here has no village
     * and getWeatherByVillage will not find it. The existence query inlines the name through
     * DatabaseUtils.sqlEscapeString, which quotes it and doubles single quotes, while the update
     * binds the name as an argument.
     */
    public boolean addOrUpdateWeatherByCity(String cityName, WeatherInfo weather) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("cityname", cityName);
        Gson gson = new Gson();
        String json = gson.toJson(weather);
        cv.put("str", json);

        String sql = "select * from weather_table where cityname = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(cityName));
        Cursor c = rsd.rawQuery(sql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            wsd.update("weather_table", cv, "cityname=?", new String[]{cityName});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("weather_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns null without querying when cityName is null or empty, and also when the query throws
     * SQLException. The escaped name is inlined into the SQL rather than bound.
     */
    public WeatherInfo getWeatherByCityExt(String cityName) {
        WeatherInfo weather = null;
        try {
            if (null != cityName && !TextUtils.isEmpty(cityName)) {
                String sql = "select * from weather_table where cityname = " + DatabaseUtils.sqlEscapeString(cityName);
                weather = getWeather(sql);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return weather;
    }

    /**
     * Reads from weather_detail_table, not weather_table, for a fixed city name written in the
     * SQL, using getWeatherDetail's json column.
     */
    public WeatherInfo getWeather() {
        String sql = "select * from weather_detail_table where cityname = '太原'";
        return getWeatherDetail(sql);
    }

    /**
     * A null or empty city falls back to the same fixed city name used by getWeather(), but this
     * method reads weather_table and its str column. SQLException is caught and gives null.
     */
    public WeatherInfo getWeatherByCity(String city) {
        WeatherInfo weather = null;
        try {
            String sql = "select * from weather_table where cityname = "
                    + DatabaseUtils.sqlEscapeString((null == city || TextUtils.isEmpty(city)) ? "太原" : city);
            weather = getWeather(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return weather;
    }

    /**
     * A null or empty villageId returns null without querying; otherwise the village's row is read
     * with a bound argument.
     */
    public WeatherInfo getWeatherByVillage(String villageId) {
        WeatherInfo weather = null;
        if (null != villageId && !TextUtils.isEmpty(villageId)) {
            String sql = "select * from weather_table where villageid = ?";
            weather = getWeather(sql, new String[]{villageId});
        }
        return weather;
    }

    /**
     * For SQL that already has its values inlined; passes null selection arguments.
     */
    private WeatherInfo getWeather(String sql) {
        return getWeather(sql, null);
    }

    /**
     * Decodes only the first row's str column and returns it. No row gives null, and malformed
     * JSON is logged and also gives null, so callers cannot tell the two apart.
     */
    private WeatherInfo getWeather(String sql, String[] selectionArgs) {
        WeatherInfo weather = null;
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("str"));
            try {
                weather = gson.fromJson(json, WeatherInfo.class);
                c.close();
                return weather;
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                c.close();
                return null;
            }
        }

        c.close();
        return weather;
    }

    /**
     * Same upsert as addOrUpdateWeather but against weather_detail_table, and the JSON goes into
     * the json column rather than str. Keyed on villageid with cityname taken from weather.mCity.
     */
    public boolean addOrUpdateWeatherDetail(String villageId, WeatherInfo weather) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("villageid", villageId);
        cv.put("cityname", weather.mCity);
        Gson gson = new Gson();
        String json = gson.toJson(weather);
        cv.put("json", json);

        String sql = "select * from weather_detail_table where villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{villageId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            wsd.update("weather_detail_table", cv, "villageid=?",
                    new String[]{villageId});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("weather_detail_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * String.valueOf turns a null city into the text "null", so a null argument queries for that
     * literal name instead of failing.
     */
    public WeatherInfo getWeatherDetailByCity(String city) {
        String sql = "select * from weather_detail_table where cityname = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(city));
        return getWeatherDetail(sql);
    }

    /**
     * Reads the detail row for a village with a bound argument; a null villageId is passed through
     * unchecked.
     */
    public WeatherInfo getWeatherDetailByVillage(String villageId) {
        String sql = "select * from weather_detail_table where villageid = ?";
        return getWeatherDetail(sql, new String[]{villageId});
    }

    /**
     * For SQL with inlined values; passes null selection arguments.
     */
    private WeatherInfo getWeatherDetail(String sql) {
        return getWeatherDetail(sql, null);
    }

    /**
     * Returns the first row's json decoded as WeatherInfo, or null when there is no row or the
     * JSON is malformed.
     */
    private WeatherInfo getWeatherDetail(String sql, String[] selectionArgs) {
        WeatherInfo weather = null;
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                weather = gson.fromJson(json, WeatherInfo.class);
                c.close();
                return weather;
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                c.close();
                return null;
            }
        }

        c.close();
        return weather;
    }

    /**
     * Loads a page of the user's tickets in a village, highest ask_ticket_id first. A non-null
     * ticketId limits the page to ids below it; null loads the first page. After reading, expired
     * tickets are removed from the table, so a returned page can hold fewer than pageLines tickets
     * even when more exist.
     */
    public List<AskTicket> getAskTicket(String userId, String villageId, String ticketId, int pageNo, int pageLines) {
        String sql;
        String[] selectionArgs;
        if (null != ticketId) {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from ").append("ask_ticket_table").append(" where ")
                    .append("userid").append(" = ?").append(" and ")
                    .append("villageid").append(" = ?").append(" and ")
                    .append("ask_ticket_id").append(" < ?").append(" order by ")
                    .append("ask_ticket_id").append(" desc limit ").append(pageLines).append(" offset ")
                    .append((pageNo - 1) * pageLines);
            sql = sb.toString();
            selectionArgs = new String[]{userId, villageId, ticketId};
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from ").append("ask_ticket_table").append(" where ")
                    .append("userid").append(" = ?").append(" and ")
                    .append("villageid").append(" = ?").append(" order by ")
                    .append("ask_ticket_id").append(" desc limit ").append(pageLines).append(" offset ")
                    .append((pageNo - 1) * pageLines);
            sql = sb.toString();
            selectionArgs = new String[]{userId, villageId};
        }

        // The pattern parses end times such as "yyyy-MM-dd HH:mm:ss" text in the device's default
        // time zone. The formatter is created per call and not shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<String> delList = new ArrayList<String>();
        ArrayList<AskTicket> ticketList = new ArrayList<AskTicket>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                AskTicket ticket = gson.fromJson(json, AskTicket.class);
                int colid = c.getColumnIndex("ask_ticket_id");
                // The stored ticket id from the key column replaces whatever qsId the JSON held.
                ticket.qsId = c.getString(colid);
                // only tickets with a valid, not yet passed end time are returned; expired ones are deleted below
                if (null != ticket.endTime && !TextUtils.isEmpty(ticket.endTime)) {
                    try {
                        Date end = sdf.parse(ticket.endTime);
                        Date now = new Date();
                        // Strictly later than now means expired; an end time equal to the current
                        // millisecond is still kept.
                        if (now.getTime() > end.getTime()) {
                            delList.add(ticket.qsId);
                            continue;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable end time drops the ticket from the result but does not
                        // queue it for deletion, so it stays in the table.
                        continue;
                    }
                    ticketList.add(ticket);
                }
            } catch (JsonSyntaxException e) {
                // Malformed JSON returns an empty list before the deletion loop, so expired
                // tickets collected so far are not deleted on this call.
                AppLogger.e(e.getMessage());
                ticketList.clear();
                c.close();
                return ticketList;
            }
        }

        c.close();

        // Deletions run only after the cursor is closed, so rows are never removed while they are
        // being read.
        for (int i = 0; i < delList.size(); ++i) {
            String id = delList.get(i);
            deleteAskTicket(userId, villageId, id);
        }

        return ticketList;
    }

    /**
     * Upserts each ticket in order and stops with false at the first failure; an empty list
     * returns true.
     */
    public boolean addOrUpdateAskTicket(String userId, String villageId, List<AskTicket> ticketList) {
        boolean flag = true;
        for (int i = 0; i < ticketList.size(); ++i) {
            AskTicket ticket = ticketList.get(i);
            if (!addOrUpdateAskTicket(userId, villageId, ticket)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Upsert keyed on (userid, villageid, ask_ticket_id). end_time is stored as a column as well
     * as inside the JSON, but getAskTicket judges expiry from the JSON value. The first matching
     * row is updated by its _id.
     */
    public boolean addOrUpdateAskTicket(String userId, String villageId, AskTicket ticket) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("ask_ticket_id", ticket.qsId);
        cv.put("end_time", ticket.endTime);
        Gson gson = new Gson();
        String json = gson.toJson(ticket);
        cv.put("json", json);

        String sql = "select * from ask_ticket_table where userid = ? and villageid = ?"
                + " and ask_ticket_id = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId, villageId, ticket.qsId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();

            int colid = c.getColumnIndex("_id");
            String id = c.getString(colid);

            wsd.update("ask_ticket_table", cv, "_id=?", new String[]{id});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("ask_ticket_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Deletes every ticket stored for the user across all villages.
     */
    public boolean deleteAskTicket(String userId) {
        boolean flag = true;
        String sql = "delete from ask_ticket_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Deletes one ticket; getAskTicket calls this for each expired ticket it finds.
     */
    public boolean deleteAskTicket(String userId, String villageId, String ticketId) {
        boolean flag = true;
        String sql = "delete from ask_ticket_table where userid = ? and villageid = ?"
                + " and ask_ticket_id = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId, villageId, ticketId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Before storing each message, a null isRead becomes "0", while non-null values are kept.
     * Stops with false at the first failure; a null list returns false and an empty list returns
     * true.
     */
    public boolean addOrUpdatePropertyMsg(String userId, String villageId, List<PropertyMsg> msgList) {
        boolean flag = false;
        if (null != msgList) {
            for (int i = 0; i < msgList.size(); ++i) {
                PropertyMsg msg = msgList.get(i);
                if (null == msg.isRead) {
                    msg.isRead = "0";
                }
                if (!addOrUpdatePropertyMsg(userId, villageId, msg)) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Upsert keyed on msgid alone, so an existing row with this msgid is overwritten even if it
     * belongs to another user or village. Only a failed insert returns false.
     */
    public boolean addOrUpdatePropertyMsg(String userId, String villageId, PropertyMsg msg) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("msgid", msg.msgId);
        cv.put("date", msg.sendTime);
        cv.put("type", msg.msgType);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);

        String sql = "select * from property_msg_table where msgid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{msg.msgId});
        if (c != null && c.getCount() > 0) {
            wsd.update("property_msg_table", cv, "msgid=?", new String[]{msg.msgId});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("property_msg_table", null, cv)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Deletes every property message stored for the user.
     */
    public boolean deletePropertyMsg(String userId) {
        boolean flag = true;
        String sql = "delete from property_msg_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Page of messages with msgid below the anchor, highest first; pageNo 2 with pageLines 15
     * gives limit 15 offset 15.
     */
    public List<PropertyMsg> getPropertyMsg(String userId, String villageId, String msgId, String msgType, int pageNo,
                                            int pageLines) {
        String sql = "select * from property_msg_table " + "where userid = ? and villageid = ?"
                + " and type = ? and msgid < ? order by msgid desc limit "
                + pageLines + " offset " + (pageNo - 1) * pageLines;
        return getPropertyMsg(sql, new String[]{userId, villageId, msgType, msgId});
    }

    /**
     * For SQL with no placeholders; passes null selection arguments.
     */
    private List<PropertyMsg> getPropertyMsg(String sql) {
        return getPropertyMsg(sql, null);
    }

    /**
     * Decodes each row's json and sets msg.id from _id. Any malformed row empties and returns the
     * list.
     */
    private List<PropertyMsg> getPropertyMsg(String sql, String[] selectionArgs) {
        ArrayList<PropertyMsg> msgList = new ArrayList<PropertyMsg>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                PropertyMsg msg = gson.fromJson(json, PropertyMsg.class);
                int colid = c.getColumnIndex("_id");
                msg.id = c.getString(colid);
                msgList.add(msg);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                msgList.clear();
                c.close();
                return msgList;
            }
        }

        c.close();
        return msgList;
    }

    /**
     * First page with no anchor, highest msgid first, for one user, village and type.
     */
    public List<PropertyMsg> getPropertyMsg(String userId, String villageId, String msgType, int pageNo, int pageLines) {
        String sql = "select * from property_msg_table " + "where userid = ? and villageid = ?"
                + " and type = ? order by msgid desc limit " + pageLines + " offset "
                + (pageNo - 1) * pageLines;
        return getPropertyMsg(sql, new String[]{userId, villageId, msgType});
    }

    /**
     * Deletes one message type for a user in one village.
     */
    public boolean deletePropertyMsg(String userId, String villageId, String msgType) {
        boolean flag = true;
        String sql = "delete from property_msg_table where userid = ? and villageid = ?"
                + " and type = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId, villageId, msgType});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Plain insert with only userid and the JSON, so the same message stored twice gives two rows.
     * The false result means only that the insert returned -1.
     */
    public boolean addNongXinTongQGMsg(String userId, NongXinTongQGMsg msg) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);
        if (-1 != wsd.insert("nongxintong_msg_table", null, cv)) {
            getTopOneNongXinTongMsg(userId);
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Returns the user's row with the highest id, or null when there is none. "offset " + 0 yields
     * "offset 0".
     */
    public NongXinTongQGMsg getTopOneNongXinTongMsg(String userId) {
        String sql = "select * from nongxintong_msg_table where userid = ? order by id desc limit 1 offset "
                + 0;

        List<NongXinTongQGMsg> msgList = getNongXinTongMsg(sql, new String[]{userId});
        if (null != msgList && !msgList.isEmpty()) {
            return msgList.get(0);
        }
        return null;
    }

    /**
     * Page of the user's messages with id below the anchor, highest first. This table's key column
     * is id, not _id.
     */
    public List<NongXinTongQGMsg> getNongXinTongMsg(String userId, String id, int pageNo, int pageLines) {
        String sql = "select * from nongxintong_msg_table " + "where userid = ? and id < ?"
                + " order by id desc limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
        return getNongXinTongMsg(sql, new String[]{userId, id});
    }

    /**
     * Runs caller-built SQL with no placeholders; it must select the json and id columns.
     */
    public List<NongXinTongQGMsg> getNongXinTongMsg(String sql) {
        return getNongXinTongMsg(sql, null);
    }

    /**
     * Decodes each row's json and sets msg.id from the id column. Any malformed row empties and
     * returns the list.
     */
    private List<NongXinTongQGMsg> getNongXinTongMsg(String sql, String[] selectionArgs) {
        ArrayList<NongXinTongQGMsg> msgList = new ArrayList<NongXinTongQGMsg>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                NongXinTongQGMsg msg = gson.fromJson(json, NongXinTongQGMsg.class);
                int colid = c.getColumnIndex("id");
                msg.id = c.getString(colid);
                msgList.add(msg);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                msgList.clear();
                c.close();
                return msgList;
            }
        }

        c.close();
        return msgList;
    }

    /**
     * Insert into a table shared by all users and split only by msgtype. After a successful
     * insert, msg.id is set to the id of the row with the highest id in the whole table, read back
     * through getTopOneCommonMsg.
     */
    public boolean addCommonMsg(CommonMsg msg, String msgType) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("msgtype", msgType);
        Gson gson = new Gson();
        String json = gson.toJson(msg);
        cv.put("json", json);
        if (-1 != wsd.insert("common_msg_table", null, cv)) {
            msg.id = getTopOneCommonMsg().id;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Highest-id row across every message type, or null when the table is empty.
     */
    public CommonMsg getTopOneCommonMsg() {
        String sql = "select * from common_msg_table order by id desc limit 1 offset 0";

        List<CommonMsg> msgList = getCommonMsg(sql);
        if (null != msgList && !msgList.isEmpty()) {
            return msgList.get(0);
        }
        return null;
    }

    /**
     * With a non-empty anchor id, pages relative to it: FORWARD with id "10" gives "id > ? order
     * by id asc". Without an anchor it always returns the newest rows first, whatever the flag,
     * but a null flag still returns null before that branch.
     */
    public List<CommonMsg> getCommonMsg(String id, String msgType, int pageNo, int pageLines, QueryFlag queryFlag) {
        String flag;
        String order;
        if (QueryFlag.BACKWARD == queryFlag) {
            flag = " < ";
            order = " desc ";
        } else if (QueryFlag.FORWARD == queryFlag) {
            flag = " > ";
            order = " asc ";
        } else {
            return null;
        }

        String sql;
        String[] selectionArgs;
        if (null != id && !TextUtils.isEmpty(id)) {
            sql = "select * from common_msg_table where msgtype = ? and id" + flag + "?"
                    + " order by id" + order + " limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{msgType, id};
        } else {
            sql = "select * from common_msg_table where msgtype = ? order by id desc"
                    + " limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{msgType};
        }
        return getCommonMsg(sql, selectionArgs);
    }

    /**
     * Runs caller-built SQL with no placeholders; it must select the json and id columns.
     */
    public List<CommonMsg> getCommonMsg(String sql) {
        return getCommonMsg(sql, null);
    }

    /**
     * Decodes each row's json and sets msg.id from the id column. Any malformed row empties and
     * returns the list.
     */
    private List<CommonMsg> getCommonMsg(String sql, String[] selectionArgs) {
        ArrayList<CommonMsg> msgList = new ArrayList<CommonMsg>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                CommonMsg msg = gson.fromJson(json, CommonMsg.class);
                int colid = c.getColumnIndex("id");
                msg.id = c.getString(colid);
                msgList.add(msg);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                msgList.clear();
                c.close();
                return msgList;
            }
        }

        c.close();
        return msgList;
    }

    /**
     * Pages posts around the anchor postId in the direction given by queryFlag. A null userId
     * means all users' posts in the village; otherwise the user filter is added. A null flag
     * returns null.
     */
    public List<ForumPost> getForumPost(String userId, String villageId, String postId, QueryFlag queryFlag,
                                         int pageNo, int pageLines) {
        String flag;
        String order;
        if (QueryFlag.BACKWARD == queryFlag) {
            flag = " < ";
            order = " desc ";
        } else if (QueryFlag.FORWARD == queryFlag) {
            flag = " > ";
            order = " asc ";
        } else {
            return null;
        }
        String sql;
        String[] selectionArgs;
        if (null != userId) {
            sql = "select * from forum_post_table where villageid = ?"
                    + " and userid = ? and postid" + flag + "?" + " order by postid" + order
                    + " limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{villageId, userId, postId};
        } else {
            sql = "select * from forum_post_table where villageid = ?"
                    + " and postid" + flag + "?" + " order by postid" + order + " limit " + pageLines
                    + " offset " + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{villageId, postId};
        }
        return getForumPost(sql, selectionArgs);
    }

    /**
     * For SQL with no placeholders; passes null selection arguments.
     */
    private List<ForumPost> getForumPost(String sql) {
        return getForumPost(sql, null);
    }

    /**
     * Posts come back exactly as decoded from the json column; no column value is copied onto
     * them. Any malformed row empties and returns the list.
     */
    private List<ForumPost> getForumPost(String sql, String[] selectionArgs) {
        ArrayList<ForumPost> postList = new ArrayList<ForumPost>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                ForumPost post = gson.fromJson(json, ForumPost.class);
                c.getColumnIndex("_id");
                postList.add(post);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                postList.clear();
                c.close();
                return postList;
            }
        }

        c.close();
        return postList;
    }

    /**
     * First page, highest postid first; a null userId lists every user's posts in the village.
     */
    public List<ForumPost> getForumPost(String userId, String villageId, int pageNo, int pageLines) {
        String sql;
        String[] selectionArgs;
        if (null == userId) {
            sql = "select * from forum_post_table where villageid = ?"
                    + " order by postid desc limit " + pageLines + " offset " + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{villageId};
        } else {
            sql = "select * from forum_post_table where villageid = ?"
                    + " and userid = ? order by postid desc limit " + pageLines + " offset "
                    + (pageNo - 1) * pageLines;
            selectionArgs = new String[]{villageId, userId};
        }
        return getForumPost(sql, selectionArgs);
    }

    /**
     * Upserts each post keyed by its invitationId and stops with false at the first failure; an
     * empty list returns true.
     */
    public boolean addOrUpdateForumPost(String userId, String villageId, List<ForumPost> postList) {
        boolean flag = true;
        for (int i = 0; i < postList.size(); ++i) {
            ForumPost post = postList.get(i);
            if (!addOrUpdateForumPost(userId, villageId, post.invitationId, post)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Upsert keyed on (userid, post.invitationId, villageid); the postid column is filled from
     * post.invitationId. The first matching row is updated by its _id, and only a failed insert
     * gives false.
     */
    public boolean addOrUpdateForumPost(String userId, String villageId, String postId, ForumPost post) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("postid", post.invitationId);
        Gson gson = new Gson();
        String json = gson.toJson(post);
        cv.put("json", json);

        String sql = "select * from forum_post_table where userid = ?"
                + " and postid = ? and villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId, post.invitationId, villageId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();

            int colid = c.getColumnIndex("_id");
            String id = c.getString(colid);
            wsd.update("forum_post_table", cv, "_id=?", new String[]{id});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("forum_post_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Removes every row with this postid, whichever user or village it was stored under.
     */
    public boolean deleteForumPost(String userId, String postId) {
        boolean flag = true;
        String sql = "delete from forum_post_table where postid = ?";
        try {
            wsd.execSQL(sql, new Object[]{postId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Deletes every post stored under the user, across villages.
     */
    public boolean deleteForumPost(String userId) {
        boolean flag = true;
        String sql = "delete from forum_post_table where userid = ?";
        try {
            wsd.execSQL(sql, new Object[]{userId});
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Upserts each comment under the given post, keyed by its commentsId, and stops with false at
     * the first failure; an empty list returns true.
     */
    public boolean addOrUpdateForumComment(String userId, String villageId, String postId, List<ForumComment> commentList) {
        boolean flag = true;
        for (int i = 0; i < commentList.size(); ++i) {
            ForumComment comment = commentList.get(i);
            if (!addOrUpdateForumComment(userId, villageId, postId, comment.commentsId, comment)) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * Upsert keyed on (userid, postid, commentid, villageid); the first matching row is updated by
     * its _id, and only a failed insert gives false.
     */
    public boolean addOrUpdateForumComment(String userId, String villageId, String postId, String commentId,
                                           ForumComment comment) {
        boolean flag = true;
        ContentValues cv = new ContentValues();
        cv.put("userid", userId);
        cv.put("villageid", villageId);
        cv.put("postid", postId);
        cv.put("commentid", commentId);
        Gson gson = new Gson();
        String json = gson.toJson(comment);
        cv.put("json", json);

        String sql = "select * from forum_comment_table where userid = ?"
                + " and postid = ? and commentid = ?"
                + " and villageid = ?";
        Cursor c = rsd.rawQuery(sql, new String[]{userId, postId, commentId, villageId});
        if (c != null && c.getCount() > 0) {
            c.moveToNext();

            int colid = c.getColumnIndex("_id");
            String id = c.getString(colid);

            wsd.update("forum_comment_table", cv, "_id=?", new String[]{id});
            c.close();
        } else {
            c.close();
            if (-1 == wsd.insert("forum_comment_table", null, cv)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Pages a post's comments around the anchor commentId: BACKWARD gives "commentid < ? order by
     * commentid desc", FORWARD the reverse. The user filter is always applied, and a null flag
     * returns null.
     */
    public List<ForumComment> getForumComment(String userId, String villageId, String postId, String commentId,
                                              QueryFlag queryFlag, int pageNo, int pageLines) {
        String flag;
        String order;
        if (QueryFlag.BACKWARD == queryFlag) {
            flag = " < ";
            order = " desc ";
        } else if (QueryFlag.FORWARD == queryFlag) {
            flag = " > ";
            order = " asc ";
        } else {
            return null;
        }
        String sql = "select * from forum_comment_table where userid = ?"
                + " and villageid = ? and postid = ? and commentid" + flag
                + "?" + " order by commentid" + order + " limit " + pageLines + " offset "
                + (pageNo - 1) * pageLines;
        return getForumComment(sql, new String[]{userId, villageId, postId, commentId});
    }

    /**
     * For SQL with no placeholders; passes null selection arguments.
     */
    private List<ForumComment> getForumComment(String sql) {
        return getForumComment(sql, null);
    }

    /**
     * Comments come back exactly as decoded from the json column, with no column values copied
     * onto them. Any malformed row empties and returns the list.
     */
    private List<ForumComment> getForumComment(String sql, String[] selectionArgs) {
        ArrayList<ForumComment> commentList = new ArrayList<ForumComment>();
        Cursor c = rsd.rawQuery(sql, selectionArgs);
        while (c.moveToNext()) {
            Gson gson = new Gson();
            String json = c.getString(c.getColumnIndex("json"));
            try {
                ForumComment comment = gson.fromJson(json, ForumComment.class);
                c.getColumnIndex("_id");
                commentList.add(comment);
            } catch (JsonSyntaxException e) {
                AppLogger.e(e.getMessage());
                commentList.clear();
                c.close();
                return commentList;
            }
        }

        c.close();
        return commentList;
    }

    /**
     * First page of a post's comments for one user and village, highest commentid first; pageNo 1
     * with pageLines 10 gives limit 10 offset 0.
     */
    public List<ForumComment> getForumComment(String userId, String villageId, String postId, int pageNo, int pageLines) {
        String sql = "select * from forum_comment_table where userid = ? and villageid = ?"
                + " and postid = ? order by commentid desc limit " + pageLines
                + " offset " + (pageNo - 1) * pageLines;
        return getForumComment(sql, new String[]{userId, villageId, postId});
    }
}
