// Stand-in for the billing SDK (mm.purchasesdk): the auth check; the stand-in never authorises.
package mm.purchasesdk.a;

public class b {
    public static Boolean a(mm.purchasesdk.b.a authManager) {
        return Boolean.FALSE;
    }
}
