package com.valsabex.weemeeLibrary.activity.packstore.googleiap;

/**
 * Billing constants shared by the store and its purchase database.
 */
public class Consts {

    /**
     * The state of a purchase, in the order of Google Play's purchaseState values: 0 purchased,
     * 1 canceled, 2 refunded.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps a purchaseState number to its state; an unknown number counts as canceled.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
