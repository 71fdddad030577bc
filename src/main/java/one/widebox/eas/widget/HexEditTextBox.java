package one.widebox.eas.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <br>
 * 实现功能：16进制输入框，中间用空格分隔；删除空格时同时删除其后的全部内容<br>
 * <br>
 */
public class HexEditTextBox extends EditText {
    private Context mContext;

    public HexEditTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    public HexEditTextBox(Context context) {
        super(context);
        initContext(context);
    }

    public HexEditTextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContext(context);
    }


    private void initContext(Context context) {
        this.mContext = context;
    }

    /**
     * Returning false for a rejected key, or for a backspace that cut the text itself, keeps super
     * from handling it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!checkInput(keyCode, event)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        getSelectionStart();
    }

    /**
     * 作用：检测按键输入是否有效，按键字符需匹配16进制格式；删除键总是有效。
     *
     * @param keyCode
     * @param event
     * @return 如果有效，则返回true；反之，则返回false
     */
    private boolean checkInput(int keyCode, KeyEvent event) {
        boolean bool = false;
        String enterstr = String.valueOf((char) event.getUnicodeChar());
        // Every key but backspace that types a character goes through the pattern test; keys that
        // type none, such as the arrows, pass.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            Pattern pattern = Pattern.compile("[a-fA-F0-9.\\s]+");
            Matcher matcher = pattern.matcher(enterstr);
            if (matcher.matches() || !event.isPrintingKey()) {
                bool = true;
            } else {
                bool = false;
            }
        } else {
            int selectionS = getSelectionStart();
            // At cursor position 0 there is no character to the left, so nothing is read or cut.
            if (selectionS > 0) {
                Editable edit = getText();
                char selectionChar = edit.charAt(selectionS - 1);// 获取删除处的一个字符
                // With "AB CD" and the cursor just after the space (position 3), the text from
                // index 2 to the end is removed, leaving "AB" with the cursor at 2.
                if (selectionChar == ' ') {
                    // 如果为空表示这个删除的键盘码是删除空格
                    // 这个判断的目的是为了区分删除数字和删除空格
                    edit.delete(selectionS - 1, edit.length());
                    // 使用edit的delete方法从selectionS-1位置向后
                    // 开始删除到最后
                    setSelection(selectionS - 1);
                    // The cut is the whole deletion, so the key goes no further.
                    return false;
                }
            }
            // Any other backspace is accepted.
            bool = true;
        }

        return bool;
    }

}
