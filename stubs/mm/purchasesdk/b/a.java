// Stand-in for the billing SDK (mm.purchasesdk): the auth manager, holding nothing.
package mm.purchasesdk.b;

public class a {
}
