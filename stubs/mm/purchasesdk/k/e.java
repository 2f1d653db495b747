// Stand-in for the billing SDK (mm.purchasesdk): its logging.
package mm.purchasesdk.k;

import android.util.Log;

public class e {
    public static void c(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
