// Stand-in for the billing SDK (mm.purchasesdk): the order query; nothing is ever ordered.
package mm.purchasesdk.h;

public class a {
    public static int f() {
        return 1;
    }
}
