package libs.android.unitybluemididriver;

public final class R {
    private R() {
    }
}
