// Stand-in for the billing SDK (mm.purchasesdk): a request, carried as Message.obj.
package mm.purchasesdk;

public class b_2 {
}
