public final class BuildConfig {

    /**
     * Copied once at class initialization; later changes to Engine.debugFlag are not seen.
     */
    public static final boolean debugEnabled = Engine.debugFlag;
}
