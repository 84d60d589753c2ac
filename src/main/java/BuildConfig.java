public final class BuildConfig {

    /**
     * Copied once at class initialization; later changes to Display.debugFlag are not seen.
     */
    public static final boolean debugEnabled = Display.debugFlag;
}
