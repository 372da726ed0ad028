/*
 * Declares an abstract ContentProvider base holding one private per-thread Boolean, inTransaction,
 * and no methods of its own.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread that touches this gets its own value, which starts as null.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
