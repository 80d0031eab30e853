package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.User;

/**
 * Stand-in for the calling SDK's user store: users kept in SQLite.
 */
public class UserStore extends SQLiteOpenHelper {
    private static UserStore instance;
    private final Context context;

    private UserStore(Context context) {
        super(context, "milatro_users.db", null, 1);
        this.context = context;
    }

    public static synchronized UserStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User getUser(String userId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM users WHERE user_id = ?",
                new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            return user;
        }
    }

    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        getWritableDatabase().insert("users", null, values);
    }

    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        getWritableDatabase().update("users", values, "user_id = ?", new String[]{user.getUserId()});
    }
}
