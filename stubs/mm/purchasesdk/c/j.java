// Stand-in for the billing SDK (mm.purchasesdk): the init result (100, init done).
package mm.purchasesdk.c;

import mm.purchasesdk.b_2;

public class j {
    public static int b(b_2 request) {
        return 100;
    }

    public static int d() {
        return 100;
    }
}
