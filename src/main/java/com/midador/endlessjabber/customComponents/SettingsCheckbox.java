/*
 * Builds a settings row from XML attributes: a large and small label, a checkbox and top and
 * bottom separators, all inflated from one layout into this view. Tapping anywhere on the row
 * toggles the checkbox. Any change to the checked state, whether from a tap, Click() or
 * setChecked, goes through the checkbox's own listener, which flashes the row grey and forwards
 * the new value to the one registered listener. The enabled state greys out the text and disables
 * the row, the checkbox and both labels together.
 */
package com.midador.endlessjabber.customComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midador.endlessjabber.R;

/**
 * Every accessor looks the child views up by id each time it is called, so it depends on
 * settings_checkbox_view having been inflated in the constructor.
 */
public class SettingsCheckbox extends RelativeLayout {

    /////////////////////
    // Custom interface that will notify the parent the checked boolean has changed
    /////////////////////
    public interface OnSettingsCheckboxCheckedChangeListener
    {
        void onCheckedChanged(SettingsCheckbox checkbox, boolean checked);
    }

    /////////////////////
    // Storage for who is listening to changes in check boolean
    /////////////////////
    OnSettingsCheckboxCheckedChangeListener mListener;

    /**
     * This is the only constructor, so the view can be built only with attributes, as happens when
     * it is inflated from XML.
     */
    public SettingsCheckbox(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_checkbox_view, this);

        // get our attributes (by index within the SettingsCheckbox styleable)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckbox, 0, 0);

        String largeText = a.getString(R.styleable.SettingsCheckbox_sc_largeText);
        String smallText = a.getString(R.styleable.SettingsCheckbox_sc_smallText);
        // Defaults when an attribute is absent: unchecked, enabled, top separator shown, bottom
        // separator hidden, and checkbox shown.
        Boolean check = a.getBoolean(R.styleable.SettingsCheckbox_sc_checked, false);
        Boolean disabled = a.getBoolean(R.styleable.SettingsCheckbox_sc_disabled, false);
        Boolean separatorTop = a.getBoolean(R.styleable.SettingsCheckbox_sc_borderTop, true);
        Boolean separatorBottom = a.getBoolean(R.styleable.SettingsCheckbox_sc_borderBottom, false);
        Boolean visibleCB = a.getBoolean(R.styleable.SettingsCheckbox_sc_showCheckbox, true);

        final TextView textL = findViewById(R.id.textLarge);
        TextView textS = findViewById(R.id.textSmall);
        View sepT = findViewById(R.id.separatorTop);
        View sepB = findViewById(R.id.separatorBottom);

        final CheckBox checkbox = findViewById(R.id.checkBox1);

        // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so rows with and
        // without a box line up the same.
        if (!visibleCB)
            checkbox.setVisibility(INVISIBLE);

        // set text accordingly
        if (largeText == null)
            textL.setVisibility(INVISIBLE);
        else
            textL.setText(largeText);

        textS.setText(smallText);

        // set our other states
        checkbox.setChecked(check);
        sepT.setVisibility(separatorTop ? VISIBLE : INVISIBLE);
        sepB.setVisibility(separatorBottom ? VISIBLE : INVISIBLE);

        // free memory
        a.recycle();

        // setup a clickable listener
        RelativeLayout ll = findViewById(R.id.settingsLayout);
        // A row tap only flips the checkbox; the flash and the notification come from the checkbox
        // listener that this change triggers.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // negate current value
                checkbox.setChecked(!checkbox.isChecked());
            }
        });

        // CompoundButton calls this only when the value actually changes, so setting the same
        // value again produces no flash and no notification.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // set flash animation
                setColor();

                // just notify if listener has been set
                if (mListener != null && checkbox != null)
                    mListener.onCheckedChanged(SettingsCheckbox.this, b);
            }
        });

        // apply the enabled state
        setEnabledB(!disabled);
    }

    /////////////////////
    // Clicks the checkbox
    /////////////////////
    public void Click()
    {
        // Behaves exactly like a tap on the row, including the flash and the listener call.
        CheckBox checkbox = findViewById(R.id.checkBox1);
        checkbox.setChecked(!checkbox.isChecked());
    }

    /////////////////////
    // Set flash color as user clicks the settings checkbox
    /////////////////////
    private void setColor()
    {
        final RelativeLayout l = findViewById(R.id.settingsLayout);
        l.setBackgroundColor(Color.LTGRAY);

        // A 100 ms timer with a 100 ms interval exists only for its onFinish call, which clears
        // the grey background after about a tenth of a second.
        new CountDownTimer(100, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                l.setBackgroundColor(Color.TRANSPARENT);
            }

        }.start();
    }

    /////////////////////
    // Save the listener
    /////////////////////
    public void setOnCheckedChangeListener(OnSettingsCheckboxCheckedChangeListener listener)
    {
        mListener = listener;
    }

    /////////////////////
    // Allow other classes to remove listener
    /////////////////////
    public void removeOnCheckChangedListener()
    {
        mListener = null;
    }

    /////////////////////
    // Get our boolean value
    /////////////////////
    public boolean isChecked()
    {
        CheckBox checkbox = findViewById(R.id.checkBox1);
        return checkbox.isChecked();
    }

    /////////////////////
    // Set our boolean value
    /////////////////////
    public void setChecked(Boolean value)
    {
        // A change made here still reaches the listener, so a caller that wants a silent update
        // has to remove the listener first.
        CheckBox checkbox = findViewById(R.id.checkBox1);
        checkbox.setChecked(value);
    }

    /////////////////////
    // Set our enabled/disabled mode for text and checkbox
    /////////////////////
    public void setEnabledB(Boolean enabled)
    {
        TextView textL = findViewById(R.id.textLarge);
        TextView textS = findViewById(R.id.textSmall);
        CheckBox checkbox = findViewById(R.id.checkBox1);
        RelativeLayout l = findViewById(R.id.settingsLayout);

        textL.setEnabled(enabled);
        textS.setEnabled(enabled);
        checkbox.setEnabled(enabled);
        // Disabling the row layout stops taps from toggling the box, but Click() and setChecked
        // still change it.
        l.setEnabled(enabled);

        if (!enabled)
        {
            // When disabled, both labels get a fixed grey color; when enabled, they get their two
            // theme colors back, so switching back and forth restores the original look.
            int col = Color.parseColor("#bdbdbd");
            textL.setTextColor(col);
            textS.setTextColor(col);
        }
        else
        {
            textL.setTextColor(getResources().getColor(R.color.materialTextColorMD));
            textS.setTextColor(getResources().getColor(R.color.materialTextColorLT));
        }
    }
}
