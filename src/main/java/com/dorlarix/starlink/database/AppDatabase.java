/*
 * Provides one shared Room database stored in "starlink.db" and its two DAOs. getInstance builds
 * it on first use, and later calls return the cached instance.
 */
package com.dorlarix.starlink.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import unnamed.ContactDao;
import unnamed.UserDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract UserDao userDao();

    public abstract ContactDao contactDao();

    public static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // The second null check inside the lock keeps two threads that both saw null from
                // building two databases. allowMainThreadQueries lets DAO calls run on the UI
                // thread.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "starlink.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
