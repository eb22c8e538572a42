/*
 * Formats a phone-number EditText as NNN-NNN-NNNN while the user types, adding a hyphen when the
 * text reaches 4 or 8 characters and dropping the trailing hyphen when deleting back to those
 * lengths. The backspacePressed flag, set in beforeTextChanged, tells onTextChanged which way the
 * edit went. Each setText re-enters this watcher, but the nested pass sees a length of 3, 5, 7 or
 * 9, so it changes nothing.
 */
package com.selnonex.piefivepizza.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class PhoneNumberTextWatcher implements TextWatcher {

    EditText editText ;
    int backspacePressed = 0;

    public PhoneNumberTextWatcher(EditText editText) {
        this.editText = editText ;

        this.editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_DEL || i == KeyEvent.KEYCODE_BACK){
                    backspacePressed  = 1;
                }
                return false;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        Log.e("" + i, "" + i1);
        // Fewer characters inserted than replaced means a deletion; any other edit counts as
        // typing.
        if(i2<i1){
            backspacePressed  = 1;
        }else {
            backspacePressed  = 0;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if(backspacePressed==0){
            int len = editText.getText().length();

            String data = editText.getText().toString();
            // Typing "1234" gives "123-4", and "123-4567" gives "123-456-7"; the cursor is then
            // moved to the end.
            if(len==4){
                String s =  data.substring(0,3) + "-" +data.substring(3);
                editText.setText(s);
                editText.setSelection(editText.getText().length());
            }
            if(len==8){
                String s = data.substring(0,7) + "-" + data.substring(7);
                editText.setText(s);
                editText.setSelection(editText.getText().length());
            }
        }else if(backspacePressed==1){
            int len = editText.getText().length();
            // Deleting the 4 from "123-4" leaves "123-", which becomes "123"; at length 8,
            // "123-456-" loses its last character and becomes "123-456".
            if(len==4){
                editText.setText(editText.getText().toString().replace("-",""));
                editText.setSelection(editText.getText().length());
            }
            if(len==8){
                editText.setText(editText.getText().delete(editText.getText().length() - 1, editText.getText().length()));
                editText.setSelection(editText.getText().length());
            }

            backspacePressed=0;
        }

    }


    @Override
    public void afterTextChanged(Editable editable) {
    }
}
