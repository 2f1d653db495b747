// Stand-in for the billing SDK (mm.purchasesdk): the last status code.
package mm.purchasesdk;

public class PurchaseCode {
    private static int statusCode;

    public static int getStatusCode() {
        return statusCode;
    }

    public static void setStatusCode(int code) {
        statusCode = code;
    }
}
