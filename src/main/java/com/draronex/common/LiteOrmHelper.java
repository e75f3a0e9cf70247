/*
 * Creates one LiteOrm database named ad10_liteorm.db on the first call to with(), using the
 * context in ContextHolder. ContextHolder.init must have run before that first call.
 */
package com.draronex.common;

import com.litesuits.orm.LiteOrm;

/**
 * The app's one LiteOrm database (fault-code history), opened on first use.
 */
public class LiteOrmHelper {
    private static final String DB_NAME = "ad10_liteorm.db";
    private static LiteOrmHelper instance;
    private LiteOrm liteOrm;

    private LiteOrmHelper() {
    }

    public static synchronized LiteOrmHelper getInstance() {
        if (instance == null) {
            instance = new LiteOrmHelper();
        }
        return instance;
    }

    public synchronized LiteOrm with() {
        // Synchronized, so concurrent first calls still open a single LiteOrm.
        if (liteOrm == null) {
            liteOrm = LiteOrm.newSingleInstance(ContextHolder.getContext(), DB_NAME);
        }
        return liteOrm;
    }
}
