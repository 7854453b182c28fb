package com.brametor.player.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field that groups what is typed in fours with hyphens, "41111111" showing as
 * "4111-1111". Readers strip the hyphens again.
 */
public class CreditCardEditText extends EditText {

    private static final int STRIDE = 4;

    public CreditCardEditText(Context context) {
        super(context);
        init();
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The hyphens it puts in must pass the field's own key filter.
        setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String formatted = group(s.toString().replace("-", ""));
                // Replacing the text calls this again, with nothing left to change.
                if (!formatted.equals(s.toString())) {
                    s.replace(0, s.length(), formatted);
                }
            }
        });
    }

    private static String group(String digits) {
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / STRIDE);
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % STRIDE == 0) {
                out.append('-');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
