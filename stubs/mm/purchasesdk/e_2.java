// Stand-in for the billing SDK (mm.purchasesdk): the environment check before init; always passes.
package mm.purchasesdk;

import android.content.Context;

public class e_2 {
    public static int c(Context context) {
        return 0;
    }
}
