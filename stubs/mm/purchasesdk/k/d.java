// Stand-in for the billing SDK (mm.purchasesdk): the SDK's shared state.
package mm.purchasesdk.k;

import android.content.Context;

public class d {
    public static int X = 1;
    public static Context context;
    static String settings, orderId, leftDay, orderType;

    public static Context getContext() {
        return context;
    }

    public static boolean g() {
        return false;
    }

    public static void R(String value) {
        settings = value;
    }

    public static void T(String value) {
        orderId = value;
    }

    public static void b(String value) {
        leftDay = value;
    }

    public static void y(String value) {
        orderType = value;
    }
}
