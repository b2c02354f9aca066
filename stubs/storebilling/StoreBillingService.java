/*
 * Stand-in for the app store's in-app billing service, which is not on this machine. It answers
 * every purchase request with "unpaid". Only a test's own call to recordPurchase can pay for an
 * item of an app; the next purchase request of that app for that item then answers "paid" and
 * uses the payment up.
 */
package storebilling;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingService {

    /**
     * Extra of the answer: RESULT_PAID or RESULT_UNPAID.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Extra of the answer: the item asked for.
     */
    public static final String SKU = "SKU";

    public static final int RESULT_PAID = 0;
    public static final int RESULT_UNPAID = 1;

    /**
     * One entry "package/sku" per payment not yet used.
     */
    private static final List<String> paidSkus = new ArrayList<>();

    /**
     * Test only: pays for one purchase of the item by the app with this package name.
     */
    public static synchronized void recordPurchase(String packageName, String sku) {
        paidSkus.add(packageName + "/" + sku);
    }

    /**
     * Answers a purchase request of the app with this package name, as the result data of the
     * store's purchase screen.
     */
    public static synchronized Intent purchase(String packageName, String sku) {
        Intent answer = new Intent();
        answer.putExtra(SKU, sku);
        answer.putExtra(RESPONSE_CODE, paidSkus.remove(packageName + "/" + sku) ? RESULT_PAID : RESULT_UNPAID);
        return answer;
    }
}
