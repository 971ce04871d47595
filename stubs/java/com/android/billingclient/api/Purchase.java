// Stand-in for Google Play Billing: a purchase; none is ever made.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    private Purchase() {
    }

    public List<String> getProducts() {
        return Collections.emptyList();
    }
}
