// Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji is not served here). It is NOT the
// real library: init keeps the configuration and no emoji font is loaded; text is shown with the
// platform's own emoji.
package androidx.emoji.text;

public class EmojiCompat {

    /** Configuration handed to init, as in the real library. */
    public abstract static class Config {
    }

    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        // Every call replaces the instance; the library keeps the first one.
        EmojiCompat emojiCompat = new EmojiCompat(config);
        instance = emojiCompat;
        return emojiCompat;
    }
}
