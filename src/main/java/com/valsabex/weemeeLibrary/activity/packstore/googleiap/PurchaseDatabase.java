package com.valsabex.weemeeLibrary.activity.packstore.googleiap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valsabex.weemeeLibrary.activity.packstore.googleiap.Consts.PurchaseState;

/**
 * The app's own record of purchases. Every order is kept in the history table; the purchased table
 * holds one row per owned pack, its product id in "_id", so the store's cursors find owned packs by
 * that column.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";

    private static final String HISTORY_ORDER_ID_COL = "_id";
    private static final String HISTORY_PRODUCT_ID_COL = "productId";
    private static final String HISTORY_STATE_COL = "state";
    private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

    private static final String PURCHASED_PRODUCT_ID_COL = "_id";
    private static final String PURCHASED_QUANTITY_COL = "quantity";

    public PurchaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The store opens several of these at once on a new database, so each may find the tables made.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                + HISTORY_PRODUCT_ID_COL + " TEXT, " + HISTORY_STATE_COL + " INTEGER, "
                + HISTORY_PURCHASE_TIME_COL + " INTEGER, " + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PURCHASED_TABLE + "(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                + PURCHASED_QUANTITY_COL + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records an order (replacing an earlier state of the same order) and recounts the product's
     * purchased orders: a product with any is owned, one with none is dropped from the purchased
     * table.
     *
     * @return the number of purchased orders of the product
     */
    public synchronized int updatePurchase(String orderId, String productId, PurchaseState state,
                                           long purchaseTime, String developerPayload) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues order = new ContentValues();
        order.put(HISTORY_ORDER_ID_COL, orderId);
        order.put(HISTORY_PRODUCT_ID_COL, productId);
        order.put(HISTORY_STATE_COL, state.ordinal());
        order.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        order.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        db.replace(HISTORY_TABLE, null, order);

        Cursor cursor = db.query(HISTORY_TABLE, new String[] {HISTORY_ORDER_ID_COL},
                HISTORY_PRODUCT_ID_COL + "=? AND " + HISTORY_STATE_COL + "=?",
                new String[] {productId, String.valueOf(PurchaseState.PURCHASED.ordinal())}, null, null, null);
        int quantity;
        try {
            quantity = cursor.getCount();
        } finally {
            cursor.close();
        }

        if (quantity == 0) {
            db.delete(PURCHASED_TABLE, PURCHASED_PRODUCT_ID_COL + "=?", new String[] {productId});
        } else {
            ContentValues item = new ContentValues();
            item.put(PURCHASED_PRODUCT_ID_COL, productId);
            item.put(PURCHASED_QUANTITY_COL, quantity);
            db.replace(PURCHASED_TABLE, null, item);
        }
        return quantity;
    }

    /**
     * Returns a cursor over the owned packs: column "_id" is the product id, "quantity" the number
     * of its purchased orders.
     */
    public Cursor queryAllPurchasedItems() {
        return getReadableDatabase().query(PURCHASED_TABLE,
                new String[] {PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL}, null, null, null, null, null);
    }
}
