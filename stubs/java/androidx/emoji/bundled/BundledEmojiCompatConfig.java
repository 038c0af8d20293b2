// Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig (androidx.emoji is not served here).
// It is NOT the real library: it carries no bundled emoji font.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
        // The context is ignored; the real class uses it to load its bundled emoji font.
        super();
    }
}
