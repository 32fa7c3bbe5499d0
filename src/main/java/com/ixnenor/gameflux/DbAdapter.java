/*
 * Wraps one writable SQLite database for a message-board client. It caches categories, boards,
 * topics, private messages, signatures, account records and a log table, and it keeps per-user
 * board and topic state. Most writers follow one pattern: look up an existing row by its natural
 * key, build ContentValues, then update that row or insert a new one with row_added, stamping
 * row_updated in epoch seconds. Readers run a query or join, turn each cursor row into BoardItem,
 * ThreadItem, MessageItem, SigItem or UserObj objects, and close the cursor before returning. The
 * board_track and topic_track tables hold each user's flags (tracked, favorite, active, new_item,
 * watching) and join to board and topic on their ids. open() must run before any other call,
 * because every method uses the handle it sets.
 */
package com.ixnenor.gameflux;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import timber.log.Timber;

/**
 * Holds the helper and the open handle, and one instance serves every table. Per-user tables
 * filter on the exact user string the caller passes, so reads must use the same string that was
 * used when the rows were written.
 */
public class DbAdapter {

    /**
     * Source of the handle stored by open(); close() goes through it rather than through the
     * handle.
     */
    public MySQLiteHelper dbHelper;
    /**
     * Null until open() runs. Any query or write made before that throws NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Selector accepted by getNewMsgCount and getUnreadTopicTitles to match topics that are active
     * or tracked in one query.
     */
    static final String ACTIVE_TRACKED_COMBO = "active-tracked";
    /**
     * Date pattern with a 12-hour clock and an AM/PM marker; the US locale fixes the marker text
     * whatever the device language.
     */
    final SimpleDateFormat sdf;

    public DbAdapter(Context context){
        dbHelper = new MySQLiteHelper(context);
        //Build generic date format with US locale
        sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssaa",Locale.US);
    }

    /**
     * Must be called before any other method, because each one reads the handle stored here.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Pairs with open(); call open() again before using this adapter after closing it.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns true when the category table is empty or when the row it reads was updated five or
     * more days ago.
     */
    public boolean catOutdated(){
        // No ORDER BY is given, so SQLite decides which category row supplies the timestamp.
        Cursor cR = database.query("category",new String[]{"row_updated"},null,null,null,null,"1");
        if(cR.getCount()>0) {
            cR.moveToFirst();
            long updateTime = cR.getLong(cR.getColumnIndexOrThrow("row_updated"));
            long cTime = System.currentTimeMillis() / 1000L;
            // 5*24*60*60 is 432000 seconds. With updateTime 1000000, any cTime below 1432000
            // counts as fresh and returns false, and 1432000 or later returns true.
            if(cTime<(updateTime+5*24*60*60)) {
                cR.close();
                return false;
            }
        }
        cR.close();
        return true;
    }
    /**
     * Returns all categories sorted by item_order as BoardItems tagged TYPE_BOARDLIST. An empty
     * table gives an empty list.
     */
    public ArrayList<ItemModel> getCats(){
        ArrayList<ItemModel> mList = new ArrayList<ItemModel>();
        Cursor catList = database.query("category", new String[] {"_id","cat_id","cat_title","desc","url"},
                null, null, null, null, "item_order ASC");

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        catList.moveToFirst();
        while (!catList.isAfterLast()) {
            BoardItem item = new BoardItem(catList.getString(catList.getColumnIndex("cat_title")),catList.getString(catList.getColumnIndex("url")));
            item.desc = catList.getString(catList.getColumnIndex("desc"));
            item.boardType = "Message Board Categories";
            item.itemType = R.id.TYPE_BOARDLIST;
            mList.add(item);
            catList.moveToNext();
        }
        catList.close();
        return mList;
    }
    /**
     * Upserts one category keyed by the text after category= in its URL. A URL without that marker
     * is skipped with only a log line.
     */
    public void addCat(BoardItem item){
        //Track time of DB entry now
        long now = System.currentTimeMillis() / 1000L;
        /* Check for existing Cat
            First. find cat_id in the url and parse it out.  Look in DB for that cat_id
         */
        String cat_id="";
        // For a url ending in ?category=12&page=2, the start lands on category=, the next & ends
        // the id, and cat_id becomes 12. With no & the id runs to the end of the string.
        int catIDPosStart = item.url.indexOf("category=");
        if (catIDPosStart == -1){
            //cannot detect cat Number
            Timber.d("Cat ID cannot be found for:" + item.url );
            return;
        } else {
            //Find the next & in URL
            int catIDPosEnd = item.url.indexOf("&",catIDPosStart);

            if(catIDPosEnd==-1){
                catIDPosEnd = item.url.length();
            }
            cat_id = item.url.substring((catIDPosStart + "category=".length()),catIDPosEnd);
        }
        //cat_id should be saved.
        Cursor cR = database.query("category",new String[]{"_id"},"cat_id=?",new String[]{cat_id},null,null,null,"1");
        long cat_row = -1;
        if(cR.getCount()>0) {
            cR.moveToFirst();
            cat_row = cR.getLong(cR.getColumnIndexOrThrow("_id"));
        }
        cR.close();

        ContentValues values = new ContentValues();
        values.put("cat_id",cat_id);
        values.put("cat_title", item.boardTitle);
        // A null or empty description is left out, so an update keeps any description already
        // stored.
        if(item.desc!=null && !item.desc.contentEquals("")) {
            values.put("desc", item.desc);
        }
        values.put("url", item.url);
        // item_order stores the position getCats sorts by.
        values.put("item_order", item.order);
        values.put("row_updated", now);

        // row_added is written only on insert, so it keeps the first-seen time while row_updated
        // moves on every write.
        if(cat_row==-1){
            //No rows found, New Cat
            values.put("row_added", now);
            database.insert("category", null, values);
            Timber.d("New Cat Added to DB");
        } else {
            //Found a Cat, Update
            database.update("category", values, "_id=?" , new String[] {String.valueOf(cat_row)});
            Timber.d("Updated a Cat in DB");
        }
    }

    /**
     * Upserts a board keyed by board_id, refreshing counts, last post time and text fields, and
     * sets status back to 0 on every write.
     */
    public void addBoard(BoardItem item) {
        //Track time of DB entry now
        long now = System.currentTimeMillis() / 1000L;

        /* Check for existing Board
            First. Get board_id and look in DB for that board_id
         */
        long board_row = -1;
        Cursor cR = database.query("board",new String[]{"_id"},"board_id=?",new String[]{String.valueOf(item.boardId)},null,null,null,"1");
        if(cR.getCount()>0) {
            cR.moveToFirst();
            board_row = cR.getLong(cR.getColumnIndexOrThrow("_id"));
        }
        cR.close();

        ContentValues values = new ContentValues();
        // The lookup binds boardId as text, and the insert stores it through ContentValues, so the
        // key used to find and write a row is the same value.
        values.put("board_id",item.boardId);
        values.put("board_title", item.boardTitle);
        values.put("url", item.url);
        values.put("post_count",item.getPostCnt());
        values.put("topic_count",item.getTopicCnt());
        // A last post time of 0 or below falls back to now, so a board always gets a lastpost
        // value.
        if(item.getLastpostEpoch()>0){
            values.put("lastpost", item.getLastpostEpoch());
        } else {
            values.put("lastpost", now);
        }
        values.put("split", item.split);
        if(item.desc!=null && !item.desc.contentEquals("")) {
            values.put("desc", item.desc);
        }
        // A numeric level string is stored as an integer; a non-numeric one stores 0; a null level
        // leaves the column untouched, e.g. "3" gives 3 and "x" gives 0.
        if(item.level!=null) {
            try {
                values.put("level", Integer.valueOf(item.level));
            } catch (NumberFormatException nfe) {
                values.put("level", 0);
            }
        }
        // An empty or null type is left out, so an update keeps the stored type that getBoardT
        // reads back.
        if(item.boardType!=null && !item.boardType.contentEquals("")) {
            values.put("type", item.boardType);
        }
        if(item.desc!=null && !item.desc.contentEquals("")) {
            values.put("desc", item.desc);
        }
        // Every add or refresh resets status to 0, whatever it held before.
        values.put("status", 0);
        values.put("url", item.url);
        values.put("row_updated", now);

        if(board_row==-1){
            //No rows found, New Board
            values.put("row_added", now);
            database.insert("board", null, values);
            Timber.d("New Board '"+ item.boardId + "' Added to DB");
        } else {
            //Found a Board, Update
            database.update("board", values, "_id=?" , new String[] {String.valueOf(board_row)});
            Timber.d("Updated Board '" + item.boardId + "' in DB");
        }
    }

    /**
     * Upserts the user's tracker row for a board, keyed by user and board_id. Every call leaves
     * tracked at 1 and writes the given order and favorite flag.
     */
    public void addBoardT(int board, String user, int order, boolean fav) {
        long board_id = -1;
        Cursor cR = database.query("board_track", new String[]{"_id"}, "user=? AND board_id=?", new String[]{user, String.valueOf(board)}, null, null, null, "1");
        if (cR.getCount() > 0) {
            cR.moveToFirst();
            board_id = cR.getLong(cR.getColumnIndexOrThrow("_id"));
        }
        cR.close();
        ContentValues values = new ContentValues();
        // Both the favorite flag and the order are rewritten on each call, so the latest caller's
        // values win.
        values.put("item_order", order);
        if (fav) {
            values.put("favorite", 1);
        } else {
            values.put("favorite", 0);
        }
        values.put("tracked", 1);
        // board_id and user are written only on insert, since the update targets a row that
        // already holds them.
        if (board_id == -1) {
            //No rows found
            values.put("board_id", board);
            values.put("user", user);
            database.insert("board_track", null, values);
            Timber.d("New Board Tracker '"+ board + "' with User '" + user + "' Added to DB");
        } else {
            //Found a BoardT
            database.update("board_track", values, "_id=?" , new String[] {Long.toString(board_id)});
            Timber.d("Updated Board Tracker '" + board + "' with User '" + user + "' in DB");
        }
    }

    /**
     * Clears tracked and favorite on each of the user's board trackers whose board_id is not in
     * saveBoardList. An empty list clears all of the user's rows. Rows are updated, not deleted,
     * so item_order survives.
     */
    public void cleanBoardT(String user, List<String> saveBoardList) {
        String boardList="";
        if(saveBoardList.size()>0) {
            StringBuilder mList = new StringBuilder();
            for(String board : saveBoardList) {
                // Each id is quoted and escaped, so ids compare as text literals: ["3","8"] builds
                // AND board_id NOT IN ('3','8') once the trailing comma is removed.
                mList.append(DatabaseUtils.sqlEscapeString(board)).append(",");
            }
            mList.deleteCharAt(mList.length() - 1);
            boardList = "AND board_id NOT IN (" + mList.toString() + ")";
        }

        ContentValues values = new ContentValues();
        values.put("tracked",0);
        values.put("favorite",0);

        // The NOT IN filter is appended right after the user placeholder, so the user value is the
        // only bound argument.
        int affectedRows = database.update("board_track", values, "user=?" + boardList , new String[] {user});
        Timber.d("cleanBoardT() finished; affected rows:"+affectedRows);
    }

    /**
     * Sets tracked on an existing tracker row only; no row is created when none matches.
     */
    public void setBoardTStatus(int boardId, String user, int trackedStatus) {
        ContentValues values = new ContentValues();
        values.put("tracked",trackedStatus);
        database.update("board_track", values, "board_id=? AND user=?" , new String[] {String.valueOf(boardId),user});
        Timber.d("Updated a Board Tracker Status in DB");
    }

    /**
     * Returns the stored tracked flag, or 0 when the user has no tracker row for the board.
     */
    public int getBoardTStatus(int boardid, String user) {
        Cursor stat = database.query("board_track",new String[]{"tracked"},"user=? AND board_id=?",
                new String[]{user,String.valueOf(boardid)},null,null,null,"1");
        int b_stat = 0;
        if(stat.getCount()>0) {
            stat.moveToFirst();
            b_stat = stat.getInt(stat.getColumnIndexOrThrow("tracked"));
        }
        stat.close();
        Timber.d("getBoardTStatus(" + boardid + "," + user + ") returns: " + b_stat);
        return b_stat;
    }

    /**
     * Returns up to limit favorite boards as slide-menu entries with a star icon and the
     * view-board action. A limit of 0 or below becomes 5.
     */
    public ArrayList<SlideMenuItemModel> getFavBoards(String user, int limit) {

        ArrayList<SlideMenuItemModel> mList = new ArrayList<SlideMenuItemModel>();
        SlideMenuItemModel item;

        String query = "SELECT board.board_title,board.url FROM board INNER JOIN board_track ON board.board_id = board_track.board_id WHERE board_track.user=? AND board_track.favorite=? ORDER BY item_order ASC";
        if(limit<=0) {
            limit = 5;
        }
        // limit is an int, so appending it to the SQL can only add a number.
        query += " LIMIT " + limit;

        Cursor boardList = database.rawQuery(query,
                new String[]{user,"1"});

        boardList.moveToFirst();
        while (!boardList.isAfterLast()) {

            item = new SlideMenuItemModel();
            item.title = boardList.getString(boardList.getColumnIndexOrThrow("board_title"));
            item.iconRes = R.drawable.ic_star;
            item.url = boardList.getString(boardList.getColumnIndexOrThrow("url"));
            item.action = R.string.SlideMenuAct_ViewBoard;
            mList.add(item);
            boardList.moveToNext();
        }
        boardList.close();
        Timber.d("Returning Top Fav Boards. Size:" + boardList.getCount());
        return mList;
    }

    //Get Tracked List or Favorites List
    public ArrayList<ItemModel> getBoardT(String user, String time_format) {
        // Joins each tracked tracker row to its board, putting favorites first and then
        // item_order. Counts are read as strings, and time_format is handed to setLastpostEpoch
        // with the stored epoch.
        ArrayList<ItemModel> mList = new ArrayList<ItemModel>();
        BoardItem item;

        String query = "SELECT board.*,board_track.favorite,board_track.item_order FROM board INNER JOIN board_track ON board.board_id = board_track.board_id WHERE board_track.user=? AND board_track.tracked=? ORDER BY favorite DESC,item_order ASC";

        Cursor boardList = database.rawQuery(query,
                new String[]{user,"1"});

        boardList.moveToFirst();
        while (!boardList.isAfterLast()) {

            item = new BoardItem(
                    boardList.getString(boardList.getColumnIndex("board_title")),
                    boardList.getString(boardList.getColumnIndex("url")));
            item.desc = boardList.getString(boardList.getColumnIndex("desc"));
            item.setTopicCnt(boardList.getString(boardList.getColumnIndex("topic_count")));
            item.setPostCnt(boardList.getString(boardList.getColumnIndex("post_count")));
            item.setLastpostEpoch(boardList.getLong(boardList.getColumnIndex("lastpost")),time_format);
            item.boardType = boardList.getString(boardList.getColumnIndex("type"));
            // A null type becomes empty text, so callers can compare it without checking for null.
            if(item.boardType==null) {
                item.boardType="";
            }
            // Any favorite value above 0 marks the item as a favorite.
            int temp_fav = boardList.getInt(boardList.getColumnIndex("favorite"));
            if(temp_fav>0){
                item.fav = true;
            } else {
                item.fav = false;
            }
            item.itemType = R.id.TYPE_BOARD;
            mList.add(item);
            Timber.d("Returning Board Item: " + boardList.getString(boardList.getColumnIndex("board_title")) + ", lastpost: " + boardList.getLong(boardList.getColumnIndex("lastpost")) + ", favorite:"+boardList.getInt(boardList.getColumnIndex("favorite")));
            boardList.moveToNext();
        }
        boardList.close();
        return mList;
    }

    /**
     * Upserts the shared topic row by topic_id. Then, for a named user on the active or tracked
     * list, it upserts that user's topic_track row and decides whether the topic has new posts.
     */
    public void addTopic(ThreadItem item, String user, int list_type) {
        long now = System.currentTimeMillis() / 1000L;

        /* Check for existing Topic in topic
            First. Get topic_id and look in DB for that topic_id
         */
        long topic_row = -1;
        Cursor cR = database.query("topic",new String[]{"_id"},"topic_id=?",new String[]{String.valueOf(item.threadId)},null,null,null,"1");
        if(cR.getCount()>0) {
            cR.moveToFirst();
            topic_row = cR.getLong(cR.getColumnIndexOrThrow("_id"));
        }
        cR.close();

        ContentValues values = new ContentValues();
        values.put("topic_id",item.threadId);
        values.put("board_id",item.boardId);
        values.put("topic_title",item.threadTitle);
        values.put("board_title",item.boardTitle);
        if(item.author!=null){
            values.put("author",item.author);
        }
        values.put("post_count",item.getPostCnt());
        values.put("url",item.url);
        // A last post time of 0 or below falls back to now, as in addBoard.
        if(item.getLastpostEpoch()>0){
            values.put("lastpost", item.getLastpostEpoch());
        } else {
            values.put("lastpost", now);
        }
        // status goes back to 0 on every refresh of the topic row.
        values.put("status",0);
        values.put("row_updated",now);


        if(topic_row==-1){
            //No rows found, New Topic
            values.put("row_added", now);
            database.insert("topic", null, values);
            Timber.d("New Topic Added to DB");
        } else {
            //Found a Topic, Update
            database.update("topic", values, "_id=?" , new String[] {String.valueOf(topic_row)});
            Timber.d("Updated a Topic in DB");
        }

        // An empty user or any other list type stops after the topic row and leaves tracker state
        // untouched.
        if(!user.contentEquals("") && (list_type==R.id.TYPE_ACTIVELIST || list_type==R.id.TYPE_TRACKEDLIST)) {
            //Now update the topic_track entry for the current user
            long topicT_row = -1;
            Cursor cRtt = database.query("topic_track",new String[]{"_id","post_count"},"user=? AND board_id=? AND topic_id=?",new String[]{user,String.valueOf(item.boardId), String.valueOf(item.threadId)},null,null,null,"1");

            // -1 marks that no tracker row was found. The new-post checks below only run in the
            // update branch, where a real count was read.
            int old_post_count = -1;
            if(cRtt.getCount()>0) {
                cRtt.moveToFirst();
                topicT_row = cRtt.getLong(cRtt.getColumnIndexOrThrow("_id"));
                old_post_count = cRtt.getInt(cRtt.getColumnIndexOrThrow("post_count"));
            }
            cRtt.close();

            ContentValues value2 = new ContentValues();
            // The active list also records the user's own last post time, while the tracked list
            // only sets its flag. list_type holds one value, so at most one of these branches
            // applies.
            if(list_type == R.id.TYPE_ACTIVELIST) {
                value2.put("active", 1);
                value2.put("lastpost", item.getUserpostEpoch());
            } if(list_type == R.id.TYPE_TRACKEDLIST) {
                value2.put("tracked", 1);
            }
            value2.put("post_count",item.getPostCnt());
            value2.put("row_updated",now);
            // The go-to post number is rewritten on every call, not just on insert.
            value2.put("goto_postnum",item.getGoToPostNum());




            if(topicT_row==-1){
                //No rows found, New TopicT
                value2.put("topic_id",item.threadId);
                value2.put("board_id",item.boardId);
                value2.put("user",user);
                //Set TopicT watch status if passed in
                if(item.watched == ThreadItem.WATCHED || item.watched == ThreadItem.UNWATCHED) {
                    value2.put("watching", item.watched);
                }
                database.insert("topic_track", null, value2);
                Timber.d("New Topic Tracker Added to DB");
            } else {
                //Found a TopicT, Update
                //check new unread status
                if(list_type == R.id.TYPE_ACTIVELIST && item.getPostCnt()>old_post_count && old_post_count>0 && item.getUserpostEpoch()!=item.getLastpostEpoch()){
                    value2.put("new_item",1);
                } else if (list_type == R.id.TYPE_TRACKEDLIST && item.getPostCnt()>old_post_count && old_post_count>0){
                    value2.put("new_item",1);
                }
                database.update("topic_track", value2, "_id=?" , new String[] {String.valueOf(topicT_row)});
                Timber.d("Updated a Topic Tracker in DB");
            }

        }


    }

    /**
     * Sets one flag column, named by reason, on the user's tracker row for a topic and stores
     * post_count, creating the row if needed. reason becomes a column name, so only "active" and
     * "tracked" are accepted; anything else returns without writing.
     */
    public void addTopicT(String user, int board, int topic, int post_count, int watched, String reason, String active) {
        //Insert Topic_track Entry

        if (!reason.contentEquals("active") && !reason.contentEquals("tracked")) {
            return;
        }

        long topicT_row = -1;
        Cursor cRtt = database.query("topic_track",new String[]{"_id","post_count"},"user=? AND board_id=? AND topic_id=?",new String[]{user,String.valueOf(board), String.valueOf(topic)},null,null,null,"1");
        long old_post_count = -1;
        if(cRtt.getCount()>0) {
            cRtt.moveToFirst();
            topicT_row = cRtt.getLong(cRtt.getColumnIndexOrThrow("_id"));
            old_post_count = cRtt.getLong(cRtt.getColumnIndexOrThrow("post_count"));
        }
        cRtt.close();

        if(topicT_row==-1){
            //No rows found, New TopicT
            ContentValues value2 = new ContentValues();
            // Only the exact text "1" sets the flag; any other text stores 0.
            value2.put(reason,active.contentEquals("1") ? 1 : 0);
            //Set TopicT watch status if passed in
            if(watched == 1 || watched == 0) {
                value2.put("watching", watched);
            }
            // A negative post_count leaves the stored count unchanged.
            if(post_count>=0) {
                value2.put("post_count",post_count);
            }
            value2.put("topic_id",topic);
            value2.put("board_id",board);
            value2.put("user",user);
            database.insert("topic_track", null, value2);
        } else {
            //Found a TopicT, Update
            ContentValues value2 = new ContentValues();
            value2.put(reason,active.contentEquals("1") ? 1 : 0);
            if(post_count>=0) {
                value2.put("post_count",post_count);
            }
            // Example: old 20 and new 23 sets new_item. A negative post_count never passes,
            // because old must be above 0. new_item is never cleared here.
            if(post_count>old_post_count && old_post_count>0){
                value2.put("new_item",1);
            }
            database.update("topic_track", value2, "_id=?" , new String[] {Long.toString(topicT_row)});
        }
        Timber.d("board:"+board+" ,topic:"+topic+" ,user:"+user+" ,"+reason+":"+active);
    }

    /**
     * number is the topic id. Only post_count is changed, so new_item and the list flags keep
     * their values.
     */
    public void setTopicTPostCnt(int number, int board, String user, int newCnt) {
        ContentValues value2 = new ContentValues();
        value2.put("post_count",newCnt);
        database.update("topic_track", value2, "user=? AND board_id=? AND topic_id=?" , new String[] {user, String.valueOf(board), String.valueOf(number)});
        Timber.d("setTopicTPostCnt:"+number+" with new post count:"+newCnt+" in DB");
    }

    /**
     * Writes isNew straight into new_item for the matching tracker row; no row is created when
     * none exists.
     */
    public void setTopicTNew (int topic, int board, String user, int isNew){
        ContentValues value2 = new ContentValues();
        value2.put("new_item",isNew);
        database.update("topic_track", value2, "user=? AND board_id=? AND topic_id=?" , new String[] {user, String.valueOf(board), String.valueOf(topic)});
        Timber.d("setTopicTNew topic:"+topic+" with NEW unread status:"+isNew+" in DB");
    }

    /**
     * Returns the tracked flag of the topic tracker row, or 0 when there is none. The watch flag
     * is read separately by topicWatchStatus.
     */
    public int getTopicFavStatus(int board, int thread, String user) {

        Cursor stat = database.query("topic_track",new String[]{"tracked"},"user=? AND board_id=? AND topic_id=?",
                new String[]{user,String.valueOf(board),String.valueOf(thread)},null,null,null,"1");
        int stat_int = 0;
        if(stat.getCount()>0) {
            stat.moveToFirst();
            stat_int = stat.getInt(stat.getColumnIndexOrThrow("tracked"));

        }
        stat.close();
        Timber.d("getting topicfavstat: board: " + board + ", thread: " + thread + ", user: " +user + ", status: " + stat_int);

        return stat_int;
    }

    /**
     * Clears new_item only on rows where the named list flag is 1. which_list is spliced into the
     * SQL as a column name, so only the two listed names get through.
     */
    public void unsetAllNewTopics (String user, String which_list) {
        if(!which_list.contentEquals("active") && !which_list.contentEquals("tracked")) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("new_item",0);
        // For "tracked" the clause reads user=? AND tracked=?, bound to the user and "1".
        database.update("topic_track", values, "user=?" + " AND " + which_list + "=?" , new String[] {user,"1"});
        Timber.d("unsetAllNewTopics() '"+ which_list + "' Topic Tracker Statuses in DB");
    }

    /**
     * Sets the named column to 0 on all of the user's tracker rows. The allowed set adds new_item
     * to the two list flags.
     */
    public void unsetAllTopicTStatus (String user, String what) {
        if(!what.contentEquals("active") &&
                !what.contentEquals("tracked") &&
                !what.contentEquals("new_item")) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(what,0);
        database.update("topic_track", values, "user=?" , new String[] {user});
        Timber.d("Unset all '"+what+"' Topic Tracker Statuses in DB");

    }

    /**
     * Sets the column named by what to 1 on the user's tracker rows updated at or after time. For
     * example, time 5000 reaches rows whose row_updated is 5000 or later.
     */
    public void resetAllTopicTStatus (String user, String what, long time) {
        ContentValues values = new ContentValues();
        values.put(what,1);

        database.update("topic_track", values, "user=? AND row_updated>=?" , new String[] {user, String.valueOf(time)});
        Timber.d("Reset all '" + what + "' Topic Tracker Statuses in DB");

    }

    /**
     * Maps board-topic keys to stored post counts for all of the user's topic trackers. For
     * example, board 4, topic 99 with 30 posts gives "4-99" mapped to 30; a repeated pair keeps
     * the later row's count.
     */
    public HashMap<String, Integer> getPostCntList(String user) {
        HashMap<String,Integer> mList = new HashMap<String, Integer>();
        Cursor cR = database.query("topic_track",new String[]{"topic_id","board_id","post_count"},"user=?",new String[]{user},null,null,"board_id");
        cR.moveToFirst();
        while (!cR.isAfterLast()) {
            mList.put(cR.getInt(cR.getColumnIndex("board_id"))+"-"+
                    cR.getInt(cR.getColumnIndex("topic_id")),
                    cR.getInt(cR.getColumnIndex("post_count")));
            cR.moveToNext();
        }
        cR.close();
        return mList;
    }

    //Get Active or Tracked list
    public ArrayList<ItemModel> getTopicT(String user, String time_format, int list_type) {

        // Only the active and tracked list types are known. Any other returns null rather than an
        // empty list, so callers must check for null.
        String where_clause;
        if(list_type == R.id.TYPE_ACTIVELIST) {
            where_clause = "topic_track.active=?";
        } else if ( list_type == R.id.TYPE_TRACKEDLIST) {
            where_clause = "topic_track.tracked=?";
        } else {
            return null;
        }


        ArrayList<ItemModel> mList = new ArrayList<ItemModel>();
        ThreadItem item;

        // The join matches on both board_id and topic_id. topic_track.lastpost is aliased
        // user_lastpost so it doesn't collide with topic.lastpost from topic.*. Topics with the
        // newest activity come first.
        String query = "SELECT topic.*,topic_track.new_item,topic_track.goto_postnum,topic_track.watching,topic_track.lastpost AS user_lastpost FROM topic INNER JOIN topic_track ON topic.board_id = topic_track.board_id AND topic.topic_id = topic_track.topic_id WHERE topic_track.user=? AND " + where_clause + " ORDER BY topic.lastpost DESC";

        Cursor threadList = database.rawQuery(query,
                new String[]{user,"1"});

        threadList.moveToFirst();
        while (!threadList.isAfterLast()) {

            item = new ThreadItem(threadList.getString(threadList.getColumnIndex("topic_title")),threadList.getString(threadList.getColumnIndex("url")));
            // Any non-null poll text marks the item with the poll icon.
            if(threadList.getString(threadList.getColumnIndex("poll"))!=null) {
                item.icon = ThreadItem.TYPE_POLL;
                Timber.d("threadPoll: "+item.icon);
            }
            item.boardTitle = threadList.getString(threadList.getColumnIndex("board_title"));
            item.setPostCnt(threadList.getString(threadList.getColumnIndex("post_count")));
            item.setLastpostEpoch(threadList.getLong(threadList.getColumnIndex("lastpost")),time_format);
            item.setUserpostEpoch(threadList.getLong(threadList.getColumnIndex("user_lastpost")),time_format);
            // new_item, watching and goto_postnum come from the user's tracker row, so two users
            // see their own unread and watch state for the same topic.
            item.newpost = threadList.getInt(threadList.getColumnIndex("new_item"));
            item.watched = threadList.getInt(threadList.getColumnIndex("watching"));
            item.setGoToPostNum(threadList.getInt(threadList.getColumnIndex("goto_postnum")));

            mList.add(item);
            Timber.d("adding ThreadItem; title: " + item.threadTitle + " , lastPostEpoch: " + threadList.getLong(threadList.getColumnIndex("lastpost")));
            threadList.moveToNext();

        }
        threadList.close();
        return mList;
    }

    /**
     * Upserts a private message keyed by message_id alone and stamps it with the owning user on
     * every write.
     */
    public void addMessage(MessageItem item, String user) {
        long now = System.currentTimeMillis() / 1000L;

        long msg_seen = 0;
        /* Check for existing Message in PM
            First. Get message_id and look in DB for that message_id
         */
        long msg_row = -1;
        Cursor cR = database.query("pm",new String[]{"_id","seenpost"},"message_id=?",new String[]{String.valueOf(item.messageId)},null,null,null,"1");
        if(cR.getCount()>0) {
            cR.moveToFirst();
            msg_row = cR.getLong(cR.getColumnIndexOrThrow("_id"));
            // msg_seen stays 0 when no row exists, so a new row always takes the item's seen time.
            msg_seen = cR.getLong(cR.getColumnIndexOrThrow("seenpost"));
        }
        cR.close();

        ContentValues values = new ContentValues();
        values.put("message_id",item.messageId);
        values.put("message_title",item.messageTitle);
        values.put("user",user);
        values.put("author",item.author);
        values.put("url",item.url);
        if(item.getLastpostEpoch()>0){
            values.put("lastpost", item.getLastpostEpoch());
        } else {
            values.put("lastpost", now);
        }
        //Only set seenpost in DB if row doesn't already have a valid value
        if(msg_seen<1)  {
            values.put("seenpost", item.getSeenpostEpoch());
        }
        // item.message must not be null. An empty body leaves any stored body in place on update.
        if(item.message.length()>0){
            values.put("message", item.message);
        }
        // type and status are overwritten on every write, so a refresh can move a row between
        // types or change its read state.
        values.put("type",item.type);
        values.put("status",item.status);
        values.put("row_updated",now);


        if(msg_row==-1){
            //No rows found, New Message
            values.put("row_added", now);
            database.insert("pm", null, values);
            Timber.d("New Message Added to DB");
        } else {
            //Found a Message, Update
            database.update("pm", values, "_id=?" , new String[] {String.valueOf(msg_row)});
            Timber.d("Updated a Message in DB");
        }
    }

    /**
     * Lists the user's messages of one type, newest last post first. type is copied from the
     * argument instead of being read from the row.
     */
    public ArrayList<ItemModel> getMessages(String user, String time_format, String type) {
        ArrayList<ItemModel> mList = new ArrayList<ItemModel>();
        MessageItem item;

        String query = "SELECT pm.* FROM pm WHERE pm.user=? AND pm.type=? ORDER BY pm.lastpost DESC";

        Cursor msgs = database.rawQuery(query,
                new String[]{user,type});

        msgs.moveToFirst();
        while (!msgs.isAfterLast()) {
            item = new MessageItem(msgs.getString(msgs.getColumnIndex("message_title")),msgs.getString(msgs.getColumnIndex("url")));
            item.author = msgs.getString(msgs.getColumnIndex("author"));
            item.setLastpostEpoch(msgs.getLong(msgs.getColumnIndex("lastpost")),time_format);
            item.type=type;
            item.status = msgs.getInt(msgs.getColumnIndex("status"));
            mList.add(item);
            msgs.moveToNext();

        }
        msgs.close();
        return mList;
    }

    /**
     * Returns null when no row matches. Otherwise it returns a fully loaded item whose null body
     * becomes empty text.
     */
    public MessageItem getMessage(String username, int message_id, String time_format) {
        MessageItem mItem = null;

        Cursor msgs = database.query("pm",new String[]{"pm.*"},"user=? AND message_id=?",
                new String[]{username,String.valueOf(message_id)},null,null,null,"1");
        if(msgs.getCount()>0) {
            msgs.moveToFirst();

            mItem = new MessageItem(msgs.getString(msgs.getColumnIndex("message_title")),msgs.getString(msgs.getColumnIndex("url")));
            mItem.author = msgs.getString(msgs.getColumnIndex("author"));
            mItem.setLastpostEpoch(msgs.getLong(msgs.getColumnIndex("lastpost")), time_format);
            mItem.setSeenpostEpoch(msgs.getLong(msgs.getColumnIndex("seenpost")), time_format);
            mItem.url = msgs.getString(msgs.getColumnIndex("url"));
            mItem.type = msgs.getString(msgs.getColumnIndex("type"));
            mItem.status = msgs.getInt(msgs.getColumnIndex("status"));
            mItem.message = msgs.getString(msgs.getColumnIndexOrThrow("message"));

            if(mItem.message==null) {
                mItem.message = "";
            }
        }
        msgs.close();
        return mItem;
    }

    /**
     * Retypes the user's messages of this type to "delete" when row_updated is more than 3 below
     * time, so they drop out of getMessages for the original type.
     */
    public void resetAllMessageStatus(String username, String type, long time) {

        ContentValues values = new ContentValues();
        values.put("type","delete");

        // Example: time 1000 makes the bound expression 997, which reaches rows updated at 996 or
        // earlier.
        String where = "user=? AND type=? AND row_updated<(?-3)";
        database.update("pm", values, where, new String[]{username, type, String.valueOf(time)});
        Timber.d("Reset all '" + type + "' Message Statuses in DB");

    }

    /**
     * Returns true when the user has no messages of this type, or when any message has row_updated
     * plus month_seconds earlier than now.
     */
    public boolean reloadCheckMessages(String username, String type, long month_seconds) {
        long now = System.currentTimeMillis() / 1000L;

        // Rows are sorted oldest first, so the first row checked is the stalest, and the loop
        // stops at the first stale one.
        Cursor msgs = database.query("pm",new String[]{"_id","message_title","row_updated"},"user=? AND type=?",
                new String[]{username,type},null,null,"row_updated ASC");

        //Reload when nothing is stored or any stored message is older than the given age
        boolean reload = true;

        if(msgs.getCount()>0) {
            msgs.moveToFirst();
            reload = false;
            while (!msgs.isAfterLast()) {

                // Example: with month_seconds 2592000 and now 10000000, a row updated at 7400000
                // gives 9992000, which is below now, so reload becomes true.
                if(msgs.getInt(msgs.getColumnIndex("row_updated")) + month_seconds < now) {
                    reload = true;
                    break;
                }
                msgs.moveToNext();
            }
        }
        msgs.close();
        Timber.d("Status to reload Message '" + type + "': " + reload);
        return reload;
    }

    /**
     * Empties the board, tracker, category, topic, message and log tables. sig and gfuser rows
     * stay, so accounts and signatures survive.
     */
    public void resetDb() {

        database.delete("board", null, null);
        database.delete("board_track", null, null);
        database.delete("category", null, null);
        database.delete("topic", null, null);
        database.delete("topic_track", null, null);
        database.delete("pm", null, null);
        database.delete("logger", null, null);

    }

    /**
     * Stores poll text on the topic row matched by board and topic. Only that column changes, so
     * later addTopic refreshes keep it.
     */
    public void setTopicPoll(int topic, int board, String pollString) {
        ContentValues values = new ContentValues();
        values.put("poll", pollString);
        database.update("topic", values, "board_id=? AND topic_id=?", new String[]{String.valueOf(board), String.valueOf(topic)});
        Timber.d("Updated topic:" + topic + " set poll with:" + pollString + " in DB");
    }

    /**
     * Changes status only; the message body, type and timestamps stay as stored.
     */
    public void setMessageStatus(String username, int message_id, int status) {

        ContentValues values = new ContentValues();
        values.put("status",status);

        String where = "user=? AND message_id=?";
        database.update("pm", values, where, new String[] {username,String.valueOf(message_id)});
        Timber.d("Updated a Message ("+message_id+") Status to ("+status+") in DB");
    }

    /**
     * Counts rows for the named selector. "message" counts unread inbox messages (status 1); the
     * others count tracker rows with new_item set on the named list or lists. An unknown selector
     * returns 0.
     */
    public int getNewMsgCount(String which,String username) {
        int item_count=0;

        Cursor msgs = null;
        if(which.contentEquals("message")) {
            msgs = database.query("pm",new String[]{"_id"},"user=? AND type=? AND status=?",
                    new String[]{username,"inbox","1"},null,null,null);
        } else if (which.contentEquals("tracked")) {
            msgs = database.query("topic_track",new String[]{"_id"},"user=? AND tracked=? AND new_item=?",
                    new String[]{username,"1","1"},null,null,null);
        } else if (which.contentEquals("active")) {
            msgs = database.query("topic_track",new String[]{"_id"},"user=? AND active=? AND new_item=?",
                    new String[]{username,"1","1"},null,null,null);
        } else if (which.contentEquals(ACTIVE_TRACKED_COMBO)) {
            msgs = database.query("topic_track",new String[]{"_id"},"user=? AND (active=? OR tracked=?) AND new_item=?",
                    new String[]{username,"1","1","1"},null,null,null);
        }

        // msgs is still null for an unknown selector, so the count stays 0 and no cursor needs
        // closing.
        if(msgs!=null) {
            item_count = msgs.getCount();
            msgs.close();
        }

        return item_count;
    }

    /**
     * Collects the ids of unread inbox messages, status 1, the same rows getNewMsgCount counts for
     * "message".
     */
    public Set<Integer> getUnreadMsgs(String user) {
        Set<Integer> mSet = new HashSet<Integer>();
        //get all unread
        Cursor msgs = database.query("pm",new String[]{"message_id"},"user=? AND type=? AND status=?",
                new String[]{user,"inbox","1"},null,null,null);
        msgs.moveToFirst();
        while (!msgs.isAfterLast()) {
            mSet.add(msgs.getInt(msgs.getColumnIndex("message_id")));
            msgs.moveToNext();
        }
        msgs.close();
        return mSet;
    }

    /**
     * Returns the watching value of the first matching tracker row, or -1 when the user has no row
     * for the topic.
     */
    public int topicWatchStatus(String user, int board, int thread) {
        Cursor cTW = database.query("topic_track",new String[]{"watching"},"user=? AND board_id=? AND topic_id=?",new String[]{user,String.valueOf(board),String.valueOf(thread)},null,null,null);
        int watchStatus = -1;
        if(cTW.getCount()>0) {
            cTW.moveToFirst();
            watchStatus = cTW.getInt(cTW.getColumnIndexOrThrow("watching"));
        }
        cTW.close();
        return watchStatus;
    }

    /**
     * Any status other than 0 or 1 becomes 1, so 2 is stored as 1. Only existing tracker rows
     * change.
     */
    public void setTopicWatch(String user, int board, int thread, int status) {
        if(status!=0 && status!=1) {
            status = 1;
        }
        ContentValues values = new ContentValues();
        values.put("watching", status);
        database.update("topic_track", values, "user=? AND board_id=? AND topic_id=?",
                new String[]{user,String.valueOf(board),String.valueOf(thread)});
        Timber.d("setTopicWatch(): " + user+" , "+board+" , "+thread);
    }

    //get unread titles
    public String[] getUnreadTopicTitles(String which, String user) {
        // Returns the titles of up to five unread topics, newest activity first, or null for an
        // unknown selector.
        String query;
        String list_type = null;

        if(which.contentEquals("active")) {
            list_type = "topic_track.active=1 AND topic_track.new_item=1";
        } else if(which.contentEquals("tracked")) {
            list_type = "topic_track.tracked=1 AND topic_track.new_item=1";
        } else if(which.contentEquals(ACTIVE_TRACKED_COMBO)) {
            list_type = "(topic_track.active=1 OR topic_track.tracked=1) AND topic_track.new_item=1";
        }

        if(null==list_type) {
            return null;
        }

        query = "SELECT topic.topic_title FROM topic INNER JOIN topic_track ON topic.board_id = topic_track.board_id AND topic.topic_id = topic_track.topic_id WHERE topic_track.user=? AND " + list_type + " ORDER BY topic.lastpost DESC";

        Cursor cU = database.rawQuery(query,new String[]{user});
        // The array length is the smaller of 5 and the match count, so 3 matches give a 3-slot
        // array and 0 matches give an empty one.
        int get_top = 5;
        if(get_top>cU.getCount()) {
            get_top = cU.getCount();
        }
        String[] titles_list = new String[get_top];

        int i=0;
        cU.moveToFirst();
        while (!cU.isAfterLast()) {
            titles_list[i] = cU.getString(cU.getColumnIndex("topic_title"));
            i++;
            // The break stops at the array length, so with 8 matches only indexes 0 to 4 are
            // filled.
            if(i>=get_top) {
                break;
            }
            cU.moveToNext();
        }
        cU.close();
        return titles_list;

    }

    /**
     * Returns only the most recent unread topic of the given list, with title, url and post count.
     * It returns null when there is none or the list type is unknown.
     */
    public ThreadItem getSingleUnreadTopic(String user, int which) {
        ThreadItem mItem = null;
        String query;
        String list_type = null;
        if(which == R.id.TYPE_ACTIVELIST) {
            list_type = "topic_track.active=1 AND topic_track.new_item=1";
        } else if(which == R.id.TYPE_TRACKEDLIST) {
            list_type = "topic_track.tracked=1 AND topic_track.new_item=1";
        }
        if(null==list_type) {
            return null;
        }
        query = "SELECT topic.topic_title,topic.url,topic.post_count FROM topic INNER JOIN topic_track ON topic.board_id = topic_track.board_id AND topic.topic_id = topic_track.topic_id WHERE topic_track.user=? AND " + list_type + " ORDER BY topic.lastpost DESC LIMIT 1";
        Cursor cU = database.rawQuery(query,new String[]{user});
        if(cU.getCount()>0) {
            cU.moveToFirst();
            mItem = new ThreadItem(cU.getString(cU.getColumnIndex("topic_title")),cU.getString(cU.getColumnIndex("url")));
            mItem.setPostCnt(cU.getString(cU.getColumnIndex("post_count")));
        }
        cU.close();

        return mItem;
    }

    /**
     * Returns {author, title} of the newest unread inbox message, or two empty strings when there
     * is none.
     */
    public String[] getSingleUnreadPM(String user) {
        String[] to_ret = {"",""};

        Cursor message = database.query("pm",new String[]{"pm.message_title","pm.author"},"user=? AND status=? AND type=?",
                new String[]{user,"1","inbox"},null,null,"lastpost DESC","1");
        if(message.getCount()>0) {
            message.moveToFirst();
            to_ret[0] = message.getString(message.getColumnIndex("author"));
            to_ret[1] = message.getString(message.getColumnIndex("message_title"));

        }
        message.close();
        return to_ret;
    }

    /**
     * Appends a log row stamped in epoch seconds; nothing is pruned here.
     */
    public void writeLog(String level, String type, String message){
        ContentValues log = new ContentValues();
        log.put("datestamp",System.currentTimeMillis() / 1000L);
        log.put("level",level);
        log.put("type",type);
        log.put("message",message);
        database.insert("logger",null,log);
    }

    /**
     * Returns up to the 1000 oldest log rows by _id. The caller owns the cursor and must close it.
     */
    public Cursor getLog(){
        return database.query("logger",new String[]{"_id","datestamp","level","type","message"},null,null,null,null,"_id ASC","1000");
    }

    /**
     * Deletes log rows with _id from startID to stopID inclusive. For example, 5 and 9 remove up
     * to five rows.
     */
    public void setLogSentStatus(long startID, long stopID){
        database.delete("logger","_id>=? AND _id<=?",new String[]{String.valueOf(startID),String.valueOf(stopID)});
    }

    /**
     * Deletes by row id only; ids that match nothing leave the table unchanged.
     */
    public void removeCustomSig(int sigID) {
        database.delete("sig","_id=?",new String[]{String.valueOf(sigID)});
    }

    /**
     * Stores status as 1 or 0. getSigs only returns rows whose status is 1.
     */
    public void enableCustomSig(int sigID, boolean status) {
        ContentValues log = new ContentValues();
        log.put("status",status?1:0);
        int row = database.update("sig",log,"_id=?",new String[]{String.valueOf(sigID)});
        Timber.d("enableCustomSig("+sigID+","+status+"). Affected rows: "+row);
    }

    /**
     * Updates the sig row whose _id equals sig.id, or inserts a new one when no such row exists.
     * It returns the row id as an int, and a failed insert returns -1.
     */
    public int addCustomSig(SigItem sig) {
        //Check if sig is already in DB
        long sigRow = sig.id;

            // The lookup uses the id only. user is among the written values, so an update can move
            // a signature to another user.
            Cursor sigEntry = database.query("sig", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(sigRow)}, null, null, null, "1");
            if (sigEntry.getCount() == 0) {
                sigRow = -1;
            }
            sigEntry.close();

        ContentValues values = new ContentValues();
        values.put("user",sig.user);
        values.put("message",sig.bodyText);
        values.put("status",sig.enabled?1:0);
        values.put("removeable",sig.removeable?1:0);

        if(sigRow==-1){
            //No rows found, New Sig
            sigRow = database.insert("sig",null,values);
            Timber.d("New Sig Added to DB: row: "+sigRow);
        } else {
            database.update("sig",values,"_id=?",new String[]{String.valueOf(sigRow)});
            Timber.d("Updated Sig in DB: row: "+sigRow);
        }
        return (int) sigRow;
    }

    /**
     * Returns {body, id}, or {"","-1"} when the user has no usable signature. SIG_MODE_SEQUENTIAL
     * rotates to the signature after lastSig in getSigs order. Any other mode picks one at random.
     */
    public String[] getSingleSig(UserObj user) {
        String[] to_return = {"","-1"};
        // getSigs already limits the list to enabled rows and decides whether default signatures
        // are mixed in.
        ArrayList<SigItem> sigList = getSigs(user.gfUser);
        if(sigList.size()<=0) {
            return to_return;
        }


        SigItem sig=null;
        if(user.sigMode == User.SIG_MODE_SEQUENTIAL) {
            //Find last used sig and choose next
            boolean trigger=false;
            // Example: with ids 3, 5, 9 and lastSig 5, the loop flags on 5 and returns 9. With
            // lastSig 9 nothing follows, so the fallback picks 3.
            for(SigItem item : sigList) {
                if(trigger) {
                    sig = item;
                    break;
                }
                if(item.id==user.lastSig) {
                    trigger = true;
                }
            }

            //If last sig used is already last sig or other error then choose first sig
            if(sig==null) {
                sig = sigList.get(0);
            }
        } else {
            //choose random
            sig = sigList.get((new Random().nextInt(sigList.size())));
        }

        if(sig!=null) {
            to_return[0] = sig.bodyText;
            to_return[1] = String.valueOf(sig.id);
        }
        return to_return;
    }

    /**
     * Returns the user's enabled signatures. Enabled defaults, stored with an empty user, are
     * included only when the user has none of their own.
     */
    public ArrayList<SigItem> getSigs(String user) {
        ArrayList<SigItem> mList = new ArrayList<SigItem>();
        SigItem item;

        boolean sig_on_d = true;

        // user DESC puts the user's rows before empty-user rows, since non-empty text sorts after
        // empty text. Ties are ordered by _id.
        String query = "SELECT sig.* FROM sig WHERE  (user=? OR user=?) AND status=?" +
                " ORDER BY sig.user DESC, sig._id ASC";

        Cursor sigs = database.rawQuery(query,
                new String[]{user,"","1"});

        int i = 0;
        sigs.moveToFirst();
        while (!sigs.isAfterLast()) {
            String tUser = sigs.getString(sigs.getColumnIndex("user"));
            // Only the first row decides: if it belongs to the user, every later default row is
            // skipped.
            if(i==0 && !tUser.contentEquals("")) {
                //This means on_d is disabled and default signature should not be displayed
                sig_on_d = false;
            }
            i++;
            if(!sig_on_d && tUser.contentEquals("")) {
                sigs.moveToNext();
                continue;
            }

            item = new SigItem(tUser,sigs.getString(sigs.getColumnIndex("message")));
            item.enabled = sigs.getInt(sigs.getColumnIndex("status"))==1;
            item.removeable = sigs.getInt(sigs.getColumnIndex("removeable"))==1;
            item.id = sigs.getInt(sigs.getColumnIndex("_id"));
            mList.add(item);
            sigs.moveToNext();
        }
        sigs.close();
        return mList;
    }

    /**
     * Returns every signature whatever its status. Ascending user order puts empty-user defaults
     * first.
     */
    public ArrayList<SignatureActivity.ListItem> getAllCustomSigs() {
        ArrayList<SignatureActivity.ListItem> mList = new ArrayList<SignatureActivity.ListItem>();
        SigItem item;

        String query = "SELECT sig.* FROM sig " +
                " ORDER BY sig.user, sig._id ASC";
        Timber.d("Starting to get Signatures");
        Cursor sigs = database.rawQuery(query, null);
        sigs.moveToFirst();
        while (!sigs.isAfterLast()) {
            item = new SigItem(sigs.getString(sigs.getColumnIndex("user")),sigs.getString(sigs.getColumnIndex("message")));
            item.enabled = sigs.getInt(sigs.getColumnIndex("status"))==1;
            item.removeable = sigs.getInt(sigs.getColumnIndex("removeable"))==1;
            item.id = sigs.getInt(sigs.getColumnIndex("_id"));
            mList.add(item);
            Timber.d("adding Sig id:"+item.id+" , message:"+item.bodyText);
            sigs.moveToNext();
        }
        Timber.d("Ending Signatures");
        sigs.close();
        return mList;
    }

    /**
     * Upserts the account row keyed by gf_user and returns its row id as an int. A null or empty
     * gf_user returns -1 without writing.
     */
    public int addUser(UserObj user) {
        long userRow = -1;

        if(user.gfUser==null || user.gfUser.contentEquals("")) {
            return (int) userRow;
        }

        userRow = getUserRowID(user.gfUser);

        ContentValues values = new ContentValues();
        values.put("gf_user",user.gfUser);
        // Each field is written only when set (not null, not -1), so a partial UserObj updates
        // just those columns and keeps the rest.
        if(user.gfBoardUser!=null) {    values.put("gf_boarduser", user.gfBoardUser);   }
        if(user.userLogin!=null) {  values.put("user",user.userLogin);  }
        if(user.userPassEnc!=null) {  values.put("pass",user.userPassEnc);  }
        if(user.level!=-1) {  values.put("level",user.level); }
        if(user.cookieAuth!=null) {   values.put("cookie_MDAAuth",user.cookieAuth);    }
        if(user.cookieGeo!=null) {  values.put("cookie_geo2",user.cookieGeo);   }
        if(user.cookieDvi!=null) {  values.put("cookie_dvi",user.cookieDvi);    }
        if(user.keyOffline!=null) {  values.put("keyOffline",user.keyOffline);    }
        if(user.keyOnline!=null) {  values.put("keyOnline",user.keyOnline);   }
        if(user.lastLogin!=-1) {  values.put("last_login",user.lastLogin);    }
        if(user.firstLogin!=-1) {  values.put("first_login",user.firstLogin); }
        if(user.lastSig!=-1) {  values.put("last_sig",user.lastSig);    }
        if(user.sigMode!=-1) {  values.put("sig_mode",user.sigMode);    }
        if(user.timeDiff!=null) {  values.put("time_diff",user.timeDiff);   }
        if(user.topicsPerP!=-1) { values.put("topics_perp",user.topicsPerP);    }
        if(user.postsPerP!=-1) {  values.put("posts_perp",user.postsPerP);    }

        if(userRow==-1){
            //No rows found, New User
            userRow = database.insert("gfuser",null,values);
            Timber.d("New User Added to DB: row: "+userRow);
        } else {
            database.update("gfuser",values,"_id=?",new String[]{String.valueOf(userRow)});
            Timber.d("Updated User in DB: row: "+userRow);
        }
        return (int) userRow;
    }

    /**
     * Returns the _id of the first row for this account name, or -1 when none exists.
     */
    public long getUserRowID(String gfUser) {
        //Check if user is already in DB
        long userRow = -1;
        Cursor userEntry = database.query("gfuser",new String[]{"_id"},"gf_user=?",new String[]{gfUser},null,null,null,"1");
        if(userEntry.getCount()>0) {
            userEntry.moveToFirst();
            userRow = userEntry.getLong(userEntry.getColumnIndexOrThrow("_id"));
        }
        userEntry.close();
        Timber.d("getUserRowID("+gfUser+"): returning "+userRow);
        return userRow;
    }

    /**
     * Returns null for an unknown account. The stored password is read only when getPW is true;
     * otherwise userPassEnc keeps whatever a new UserObj holds.
     */
    public UserObj getUser(String gfUser, boolean getPW) {
        //Get user from DB
        Cursor dbuser = database.query("gfuser",new String[]{"gfuser.*"},"gf_user=?",new String[]{gfUser},null,null,null,"1");

        UserObj user = null;
        if(dbuser.getCount()>0) {
            dbuser.moveToFirst();

            user = new UserObj();
            user.gfUser = dbuser.getString(dbuser.getColumnIndex("gf_user"));
            user.gfBoardUser = dbuser.getString(dbuser.getColumnIndex("gf_boarduser"));
            user.userLogin = dbuser.getString(dbuser.getColumnIndex("user"));
            if(getPW) {
                user.userPassEnc = dbuser.getString(dbuser.getColumnIndex("pass"));
            }
            user.level = dbuser.getInt(dbuser.getColumnIndex("level"));
            user.cookieAuth = dbuser.getString(dbuser.getColumnIndex("cookie_MDAAuth"));
            user.cookieGeo = dbuser.getString(dbuser.getColumnIndex("cookie_geo2"));
            user.cookieDvi = dbuser.getString(dbuser.getColumnIndex("cookie_dvi"));
            user.keyOffline = dbuser.getString(dbuser.getColumnIndex("keyOffline"));
            user.keyOnline = dbuser.getString(dbuser.getColumnIndex("keyOnline"));
            user.lastLogin = dbuser.getLong(dbuser.getColumnIndex("last_login"));
            user.firstLogin = dbuser.getLong(dbuser.getColumnIndex("first_login"));
            user.lastSig = dbuser.getInt(dbuser.getColumnIndex("last_sig"));
            user.sigMode = dbuser.getInt(dbuser.getColumnIndex("sig_mode"));
            user.timeDiff = dbuser.getString(dbuser.getColumnIndex("time_diff"));
            user.topicsPerP = dbuser.getInt(dbuser.getColumnIndex("topics_perp"));
            user.postsPerP = dbuser.getInt(dbuser.getColumnIndex("posts_perp"));
        }
        dbuser.close();
        return user;
    }

    /**
     * Returns every stored account name, earliest first_login first. An empty table gives a
     * zero-length array.
     */
    public String[] getUserList() {
        //get all valid users from db
        Cursor dbuser = database.query("gfuser",new String[]{"gf_user"},null,null,null,null,"first_login ASC");

        String[] mUsers = new String[dbuser.getCount()];
        int i=0;
        dbuser.moveToFirst();
        while (!dbuser.isAfterLast()) {
            mUsers[i] = dbuser.getString(dbuser.getColumnIndex("gf_user"));
            i++;
            dbuser.moveToNext();
        }
        dbuser.close();
        Timber.d("getUserList(): returning "+dbuser.getCount() +" usernames.");
        return mUsers;
    }

    /**
     * Returns how many account rows were deleted, 0 when the name is unknown.
     */
    public int removeUser(String username) {
        return database.delete("gfuser","gf_user=?",new String[]{username});
    }
}
