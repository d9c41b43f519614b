package com.dorlarix.starlink.database;

import android.content.Context;

import unnamed.ContactDao;
import unnamed.UserDao;
import unnamed.cl;
import unnamed.zk;

public abstract class AppDatabase extends cl {
    public abstract UserDao userDao();

    public abstract ContactDao contactDao();

    public static volatile AppDatabase instance;

    /**
     * Double-checked locking: volatile lets the unlocked first check see a fully set instance, and
     * the second check stops a racing thread from building another.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = zk.a(context.getApplicationContext(), AppDatabase.class, "starlink.db")
                            .e()
                            .d();
                }
            }
        }
        return instance;
    }
}
