// Stand-in for the billing SDK (mm.purchasesdk): the order call. It answers unpaid (401);
// only a test's own call to answerPaid(true) makes it answer paid (104, with the order fields).
package mm.purchasesdk.b;

import android.os.Bundle;

public class b {
    private static boolean paid = false;
    private static int orders = 0;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static int a(a authManager, Bundle bundle) {
        if (!paid) {
            return 401;
        }
        bundle.putString("OrderId", "STANDIN" + (++orders));
        bundle.putString("LeftDay", "0");
        bundle.putString("OrderType", "0");
        return 104;
    }
}
