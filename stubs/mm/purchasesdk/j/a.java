// Stand-in for the billing SDK (mm.purchasesdk): the init status check.
package mm.purchasesdk.j;

public class a {
    public int h() {
        return 0;
    }
}
