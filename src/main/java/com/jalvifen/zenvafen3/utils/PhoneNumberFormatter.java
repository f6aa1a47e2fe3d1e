/*
 * Watches a text field and rewrites its content through a mask in which each X is replaced by one
 * digit. When an edit leaves exactly as many digits as the mask has X characters, the field is
 * replaced with the masked text and the cursor moves to the end. Any other content is left as
 * typed.
 */
package com.jalvifen.zenvafen3.utils;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneNumberFormatter implements TextWatcher {
    private TextView textView;
    private MaskFormatter mask;

    public PhoneNumberFormatter(TextView textView, String mask) {
        this.setTextView(textView);
        this.mask = new MaskFormatter(mask);
    }

    /**
     * Remove any non-digit characters. Also preserve leading "+" sign.
     */
    public static String digitsOnly(String string) {
        if (string == null){
            return null;
        }
        String digits = string.replaceAll("[^\\d]", "");
        // The check uses the original string, so only a + in the very first position survives: +1
        // (23) 45 becomes +12345.
        if(string.length() > 0 && string.charAt(0) == '+') {
            digits = "+" + digits;
        }
        return digits;
    }

    public String format(String string) {
        return mask.apply(string);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String originalString = editable.toString();
        String maskedString = format(originalString);
        // setText fires this watcher again, but the masked text contains non-digits, so apply
        // returns it unchanged and the equality check ends the recursion.
        if(!maskedString.equals(originalString)) {
            if(this.textView != null) {
                this.textView.setText(maskedString);
                if (this.textView instanceof EditText) {
                    ((EditText) this.textView).setSelection(maskedString.length());
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // noop
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // noop
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        if (this.textView != null && this.textView instanceof EditText) {
            this.textView.setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    public static class MaskFormatter {
        private String pattern;
        /**
         * The number of X characters in the pattern; apply formats only input of exactly this many
         * digits.
         */
        private int placeholderCount = 0;

        public MaskFormatter(String pattern) {
            this.pattern = pattern;
            char[] maskChars = pattern.toCharArray();
            for (char maskChar:maskChars) {
                if (maskChar == 'X') {
                    this.placeholderCount++;
                }
            }
        }

        /**
         * Applies mask to number passed in, using 'X' as the mask placeholder
         */
        public String apply(String number) {
            // With the pattern (XXX) XXX-XXXX and the input 0123456789, the ten X characters are
            // filled in order, giving (012) 345-6789. Input containing any non-digit, or of any
            // other length, is returned unchanged.
            if (number.matches("[0-9]+") && number.length() == this.placeholderCount) {
                char[] maskChars = this.pattern.toCharArray();
                StringBuilder formatedPhone = new StringBuilder();
                int position = 0;
                for (int i = 0; i < maskChars.length; i++) {
                    if (maskChars[i] == 'X') {
                        maskChars[i] = number.charAt(position++);
                    }
                }
                formatedPhone.append(maskChars);
                if (position < number.length()) {
                    formatedPhone.append(number.substring(position));
                }
                number = formatedPhone.toString();
            }
            return number;
        }


    }
}
