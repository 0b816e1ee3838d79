/*
 * Stand-in for the outside payment service behind PayActivity (billing services are not rebuilt
 * here). It always answers that the course is unpaid; only a test's own call to setPaid changes it.
 */
package com.galnetra.billing;

public class BillingService {
    private static boolean paid;

    /** Asks for the purchase of a course; true only when the payment went through. */
    public static boolean purchase(String course) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
