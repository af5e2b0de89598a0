package com.galdara.taxi;

/**
 * Maps the Reason of a refused order to a message.
 */
public class ErrorHelper {
    public static final String ADDRESS_NOT_FOUND = "AddressNotFound";

    public static int getErrorResId(String reason) {
        if (ADDRESS_NOT_FOUND.equals(reason)) {
            return R.string.error_address_not_found;
        }
        return R.string.error_order_general;
    }
}
