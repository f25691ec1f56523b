package com.melretia;

/**
 * Stand-in for the billing service, which can't be had here: every purchase is refused (unpaid).
 * Only a test's own call may set `paid`.
 */
public final class Billing {
    static boolean paid;

    static boolean purchase(int product) {
        return paid;
    }
}
