// Stand-in for the emoji library (hani.momanii.supernova_emoji_library), which no registry serves.
// Written for this app from its callers: the emoji button opens a small grid of system emoji that
// are inserted at the cursor, and a listener is told when the soft keyboard opens or closes.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    public interface KeyboardListener {
        void onKeyboardOpen();
        void onKeyboardClose();
    }

    /**
     * Only these 24 emoji exist, shown in a single grid with no categories or recently used list,
     * unlike the library's own picker.
     */
    private static final int[] CODE_POINTS = {
        0x1F600, 0x1F602, 0x1F603, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C,
        0x1F60E, 0x1F622, 0x1F62D, 0x1F620, 0x1F631, 0x1F914, 0x1F644, 0x1F634,
        0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F525, 0x1F389, 0x2764, 0x1F4AF};
    private static final int COLUMNS = 8;

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private KeyboardListener keyboardListener;
    private boolean keyboardOpen;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    /** Only system emoji exist in this stand-in, so the flag changes nothing. */
    public void setUseSystemEmoji(boolean useSystemEmoji) {
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int height = rootView.getRootView().getHeight();
                // The keyboard counts as open when more than 15% of the root view's height lies
                // below the visible frame; the listener fires only when that state changes.
                boolean open = height > 0 && height - visible.bottom > height * 0.15;
                if (open == keyboardOpen) return;
                keyboardOpen = open;
                if (keyboardListener == null) return;
                if (open) keyboardListener.onKeyboardOpen(); else keyboardListener.onKeyboardClose();
            }
        });
    }

    private void showPicker() {
        String[] emoji = new String[CODE_POINTS.length];
        for (int i = 0; i < emoji.length; i++) emoji[i] = new String(Character.toChars(CODE_POINTS[i]));
        final int cell = (int) (48 * context.getResources().getDisplayMetrics().density);
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setGravity(Gravity.CENTER);
        grid.setBackgroundColor(Color.WHITE);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                tv.setText(getItem(position));
                tv.setTextSize(24);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell));
                return tv;
            }
        });
        int rows = (emoji.length + COLUMNS - 1) / COLUMNS;
        final PopupWindow popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, rows * cell, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insert((String) parent.getItemAtPosition(position));
                popup.dismiss();
            }
        });
        popup.showAsDropDown(emojiButton);
    }

    private void insert(String emoji) {
        Editable text = editText.getText();
        int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
        if (start < 0 || end < 0) start = end = text.length();
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
        editText.requestFocus();
    }
}
