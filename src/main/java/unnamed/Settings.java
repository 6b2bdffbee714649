package unnamed;

/** Settings shared by the screens. */
public final class Settings {
    /** The language in use; GameScreen restores it when it is released. */
    public static int language;
}
