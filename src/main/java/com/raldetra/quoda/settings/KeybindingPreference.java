/*
 * A dialog preference that edits one keyboard shortcut, read from QuodaPreferences by this
 * preference's key. When the dialog view binds, it loads the stored binding and wires the Ctrl,
 * Shift and Alt checkboxes, a text watcher and a key listener on the text box. It then draws the
 * current binding through setValue. While the dialog is open, edits are staged in the mNew*
 * fields, and the m*Pressed flags hold the modifiers armed for the next key. isUpdatingText mutes
 * both listeners while setValue rewrites the text. On a positive close the staged values are
 * saved, after a confirmation dialog if another action already owns the same shortcut.
 */
package com.raldetra.quoda.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.R;

class KeybindingPreference extends DialogPreference {
    
    /**
     * Preference key that selects which binding is loaded and edited.
     */
    private String mKey;
    private QuodaPreferences.Keybinding mBinding;
    private EditText mEditText;
    private QuodaPreferences mPreferencesManager;
    /**
     * Modifiers armed for the next captured key; they are cleared once a key is bound, so each
     * shortcut starts fresh.
     */
    private boolean mCtrlPressed;
    private boolean mShiftPressed;
    private boolean mAltPressed;
    private CheckBox mCtrlCheckbox;
    private CheckBox mShiftCheckbox;
    private CheckBox mAltCheckbox;
    
    /**
     * Staged values; they reach mBinding only through performSaveKeybinding after a confirmed
     * close.
     */
    private boolean mNewEnabledValue;
    private boolean mNewCtrlValue;
    private boolean mNewShiftValue;
    private boolean mNewAltValue;
    private char mNewKeyValue;
    
    /**
     * True only while setValue calls setText, so the watcher and key listener ignore the label the
     * code writes itself.
     */
    private boolean isUpdatingText;

    public KeybindingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        // Cached for the key listener and for onDialogClosed.
        mPreferencesManager = QuodaPreferences.getInstance();
        
        mKey = getKey();
        // May be null; the branch near the end of this method handles that case by showing an
        // empty binding.
        mBinding = QuodaPreferences.getInstance().getKeybinding(mKey);

        mEditText = (EditText) view.findViewById(R.id.dialog_keybinding_preference_textbox);
        mCtrlCheckbox = (CheckBox) view.findViewById(R.id.dialog_keybinding_preference_ctrl);
        mShiftCheckbox = (CheckBox) view.findViewById(R.id.dialog_keybinding_preference_shift);
        mAltCheckbox = (CheckBox) view.findViewById(R.id.dialog_keybinding_preference_alt);
        // Each checkbox stages its modifier and also arms it for the next key, then redraws the
        // label with the staged values.
        mCtrlCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNewCtrlValue = isChecked;
                mCtrlPressed = isChecked;
                setValue(mNewEnabledValue, mNewCtrlValue, mNewShiftValue, mNewAltValue, mNewKeyValue);
            }
        });
        mAltCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNewAltValue = isChecked;
                mAltPressed = isChecked;
                setValue(mNewEnabledValue, mNewCtrlValue, mNewShiftValue, mNewAltValue, mNewKeyValue);
            }
        });
        mShiftCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNewShiftValue = isChecked;
                mShiftPressed = isChecked;
                setValue(mNewEnabledValue, mNewCtrlValue, mNewShiftValue, mNewAltValue, mNewKeyValue);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only user edits are interpreted; label rewrites from setValue are skipped.
                if(!isUpdatingText) {
                    
                    // A ticked box arms its modifier, so a character typed after ticking boxes is
                    // bound together with them.
                    if(mCtrlCheckbox.isChecked()) {
                        mCtrlPressed = true;
                    }
                    if(mShiftCheckbox.isChecked()) {
                        mShiftPressed = true;
                    }
                    if(mAltCheckbox.isChecked()) {
                        mAltPressed = true;
                    }

                    // With no modifier armed, the typed text is not a shortcut, so the label goes
                    // back to "None set" and the armed flags are cleared.
                    if(!mCtrlPressed && !mShiftPressed && !mAltPressed) {
                        setValue(false, false, false, false, ' ');
                        mCtrlPressed = mShiftPressed = mAltPressed = false;
                        mNewEnabledValue = true;
                    }
                    /*
                     * If a single character was inserted, then this key was only meant
                     * to be bound if a combination was set before it. So in this case,
                     * set the values.
                     */
                    else{
                        // count is the number of characters inserted at start. A single inserted
                        // character becomes the key; for example, with Ctrl armed, typing 'K'
                        // records Ctrl + Shift + k.
                        if(count == 1) {
                            char key = s.charAt(start);
                            
                            /*
                             * Change uppercase to the lower case key and appropriately set
                             * shift to true.
                             */
                            if(Character.isUpperCase(key)) {
                                // An upper-case character implies Shift, and the key is stored in
                                // lower case, matching what setValue upper-cases for display.
                                mShiftPressed = true;
                                key = Character.toLowerCase(key);
                            }
                            
                            // setValue rewrites the box with isUpdatingText set, so this call does
                            // not re-enter the watcher.
                            setValue(true, mCtrlPressed, mShiftPressed, mAltPressed, key);
                            
                            mNewCtrlValue = mCtrlPressed;
                            mNewShiftValue = mShiftPressed;
                            mNewAltValue = mAltPressed;
                            if(key != '\0') {
                                mNewKeyValue = key;
                            }
                            mNewEnabledValue = true;
                            // Disarm so the next character needs its modifiers again; ticked boxes
                            // re-arm them on the next edit.
                            mCtrlPressed = mShiftPressed = mAltPressed = false;
                        }
                        else{
                            // Deletions (count 0) and multi-character inserts such as pastes drop
                            // the binding: the label shows "None set" and the staged binding is
                            // disabled.
                            setValue(false, false, false, false, ' ');
                            
                            mNewEnabledValue = false;
                            mCtrlPressed = mShiftPressed = mAltPressed = false;
                        }
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        /*
         * Handles showing the state of the modifier keys.
         * Also processes keys as they are pressed.
         */
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the event; only a non-modifier key arriving while a
                // modifier is armed returns false and reaches the text box.
                boolean returnValue = true;
                
                if(!isUpdatingText) {
                    boolean controlKeyPressed = false;
                    // When the option is on, Volume Up stands in for Ctrl and toggles only on
                    // ACTION_DOWN. The checkbox is synced on both the down and the up event.
                    if(mPreferencesManager.getVolumeUpAsCtrlEnabled() && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            mCtrlPressed = !mCtrlPressed;
                        }
                        controlKeyPressed = true;
                        mCtrlCheckbox.setChecked(mCtrlPressed);
                    }
                    if(mPreferencesManager.getVolumeDownAsAltEnabled() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            mAltPressed = !mAltPressed;
                        }
                        controlKeyPressed = true;
                        mAltCheckbox.setChecked(mAltPressed);
                    }
                    // Hardware modifier keys toggle on every event that is not ACTION_UP, so one
                    // press arms the modifier and a second press disarms it.
                    if(keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                        if(event.getAction() != KeyEvent.ACTION_UP) {
                            mAltPressed = !mAltPressed;
                        }
                        mAltCheckbox.setChecked(mAltPressed);
                        controlKeyPressed = true;
                    }
                    if(keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                        if(event.getAction() != KeyEvent.ACTION_UP) {
                            mCtrlPressed = !mCtrlPressed;
                        }
                        mCtrlCheckbox.setChecked(mCtrlPressed);
                        controlKeyPressed = true;
                    }
                    if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        if(event.getAction() != KeyEvent.ACTION_UP) {
                            mShiftPressed = !mShiftPressed;
                        }
                        mShiftCheckbox.setChecked(mShiftPressed);
                        controlKeyPressed = true;
                    }

                    // A key is captured only when it is not itself a modifier and at least one
                    // modifier is armed.
                    if(!controlKeyPressed && (mCtrlPressed || mShiftPressed || mAltPressed)) {
                        // The fresh event carries no meta state, so getUnicodeChar returns the
                        // unshifted character; for example, Ctrl armed then the A key gives 'a',
                        // shown as "Ctrl + A".
                        KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                        
                        char key = (char) newEvent.getUnicodeChar();
                        
                        // Keys with no character mapping return 0 and are not bound, and the armed
                        // modifiers stay armed for the next key.
                        if(key != '\0') {
                            setValue(true, mCtrlPressed, mShiftPressed, mAltPressed, key);
                            
                            mNewCtrlValue = mCtrlPressed;
                            mNewShiftValue = mShiftPressed;
                            mNewAltValue = mAltPressed;
                            mNewKeyValue = key;
                            mNewEnabledValue = true;

                            mCtrlPressed = mShiftPressed = mAltPressed = false;
                        }
                        returnValue = false;
                    }
                }
                
                return returnValue;
            }
        });

        // With no stored binding, the label shows "None set" with 'm' as a placeholder key, and
        // nothing is staged.
        if(mBinding != null) {

            /*
             * Reset the modifiers if the binding is disabled.
             */
            if(!mBinding.enabled) {
                // A disabled binding opens with every modifier box unticked.
                mBinding.ctrl = mBinding.alt = mBinding.shift = false;
            }
            // setValue ignores a '\0' key entirely, so an unset key falls back to 'm' so that the
            // label is still drawn.
            if(mBinding.key == '\0') {
                mBinding.key = 'm';
            }
            mNewKeyValue = mBinding.key;
            mNewCtrlValue = mBinding.ctrl;
            mNewShiftValue = mBinding.shift;
            mNewAltValue = mBinding.alt;
            mNewEnabledValue = mBinding.enabled;
            
            setValue(mBinding.enabled, mBinding.ctrl, mBinding.shift, mBinding.alt, mBinding.key);
        }
        else{
            setValue(false, false, false, false, 'm');
        }
        
        /*
         * Opens the virtual keyboard once the text box is shown.
         */
        mEditText.post(new Runnable() {
            
            public void run() {
                InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, 0);
            }
        });
    }
        
    /**
     * Updates the interface to show changes to the keybinding
     */
    public void setValue(boolean enabled, boolean ctrl, boolean shift, boolean alt, char key) {
        // Builds the label, writes it to the text box and ticks the boxes to match, also setting
        // mNewEnabledValue. A '\0' key leaves everything unchanged.
        StringBuilder displayText = new StringBuilder("");
        
        if(key != '\0') {
            // Enabled with no modifier is not a valid shortcut, so it is redrawn as disabled; for
            // example, (true, false, false, false, 'x') shows "None set".
            if((enabled == true) && (ctrl || shift || alt) == false) {
                mNewEnabledValue = false;
                setValue(false, ctrl, shift, alt, key);
            }
            else{
                if(enabled) {
                    mNewEnabledValue = true;
                }
                else{
                    mNewEnabledValue = false;
                }
                
                if(enabled) {
                    // Shift alone does not yield a label: Ctrl or Alt must be present. For
                    // example, (true, true, true, false, 'k') gives "Ctrl + Shift + K", while
                    // Shift only shows "None set".
                    if(ctrl || alt || (shift && (ctrl || alt))) {
                        displayText.append(ctrl ? "Ctrl + " : "");
                        displayText.append(shift ? "Shift + " : "");
                        displayText.append(alt ? "Alt + " : "");
                        
                        // Space and Tab are named because their characters would be invisible in
                        // the label.
                        if(key == ' ') {
                            displayText.append("Space");
                        }
                        else if(key == '\t') {
                            displayText.append("Tab");
                        }
                        else if(key < 0) {
                            char fkey = (char) (key * -1);
                        }
                        else{
                            // Keys are stored in lower case but displayed in upper case.
                            displayText.append(Character.toUpperCase(key));
                        }
                    }
                    else{
                        displayText.append("None set");
                    }
                }
                else{
                    displayText.append("None set");
                }
                // Set around setText so the watcher does not read this label as typed input.
                isUpdatingText = true;
                mEditText.setText(displayText.toString());
                isUpdatingText = false;

                // Guards calls made before onBindDialogView has looked up the checkboxes.
                if(mCtrlCheckbox != null && mShiftCheckbox != null && mAltCheckbox != null) {
                    mCtrlCheckbox.setChecked(ctrl);
                    mShiftCheckbox.setChecked(shift);
                    mAltCheckbox.setChecked(alt);
                }
            }
        }
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        
        if(positiveResult) {
            // Shift with no Ctrl or Alt is rejected, the same rule setValue uses when it shows
            // "None set".
            if(mNewShiftValue && !mNewCtrlValue && !mNewAltValue) {
                mNewEnabledValue = false;
            }

            /*
             * Only save the new values if the keybinding was enabled.
             */
            if(mNewEnabledValue) {
                
                // Finds which action, if any, already uses the staged combination, so that a
                // conflict can be detected.
                String existingActionName = mPreferencesManager.getActionForKeybinding(mNewKeyValue, mNewCtrlValue, mNewShiftValue, mNewAltValue);
                
                /*
                 * If the action for a keybinding isn't the one being edited, ask if it should be changed.
                 */
                if(existingActionName != null && !existingActionName.equals(mBinding.action)) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Warning");
                    builder.setMessage("This keyboard shortcut is currently assigned to the action " + existingActionName + ". Continuing will reassign this shortcut. Continue?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performSaveKeybinding();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
                else{
                    performSaveKeybinding();
                }
            }
        }
    }
    
    /**
     * Copies every staged value onto the binding, then persists it through QuodaPreferences.
     */
    private void performSaveKeybinding() {
        mBinding.enabled = mNewEnabledValue;
        mBinding.ctrl = mNewCtrlValue;
        mBinding.shift = mNewShiftValue;
        mBinding.alt = mNewAltValue;
        mBinding.key = mNewKeyValue;
        
        mPreferencesManager.saveKeybinding(mBinding);
    }
}
