// Stand-in for the in-app billing library (a billing service): the purchase record type.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
