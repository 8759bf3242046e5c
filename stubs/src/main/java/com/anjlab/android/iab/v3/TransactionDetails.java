package com.anjlab.android.iab.v3;

/** Stand-in for the billing library's record of a purchase (see BillingProcessor). */
public class TransactionDetails {
}
