// Stand-in for the billing SDK (mm.purchasesdk): the SDK's settings, all empty.
package mm.purchasesdk.e;

public class b {
    private static final b instance = new b();
    public final Settings a_3 = new Settings();

    public static b a() {
        return instance;
    }

    public static int e() {
        return 0;
    }

    public static class Settings {
        public String Y = "";
    }
}
