// Stand-in for the emoji library (hani.momanii.supernova_emoji_library), which no registry serves.
// Written for this app from its callers: a plain EditText usable from layouts.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
