// The host's part of running the app under Robolectric as on a device (tests and start): the back
// office is up, and Retrofit delivers its callbacks on the main looper as it does on Android.
package backoffice;

import retrofit2.Retrofit;

public final class Host {
    private static boolean prepared;

    private Host() {
    }

    /** Once per Robolectric sandbox: OkHttp keeps its JVM platform, Retrofit takes Android's. */
    public static synchronized void prepare() {
        BackOffice.start();
        if (!prepared) {
            okhttp3.internal.platform.Platform.get();
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            new Retrofit.Builder();
            System.setProperty("java.vm.name", vm);
            prepared = true;
        }
    }
}
