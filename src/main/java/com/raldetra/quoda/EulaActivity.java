package com.raldetra.quoda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

//==============================
//
// The EULA (End User License Agreement) Activity
// displays the EULA that must be agreed to before progressing to the app.
//
//==============================
public class EulaActivity extends Activity {

    //    ACTIVITY OVERRIDE METHODS   //
    //====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        //Set the typefaces
        ((TextView) findViewById(R.id.activity_eula_title)).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        ((TextView) findViewById(R.id.activity_eula_title)).setTextColor(Color.parseColor("#659900"));

        ((TextView) findViewById(R.id.activity_eula_eula_content)).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    }


    //  EVENT HANDLERS   //
    //====================================================================
    public void onAgreeClick(View view)
    {
        // The acceptance is stored before the editor starts.
        QuodaPreferences.getInstance().setEulaAccepted(true);
        
        //Go to the editor activity
        Intent editorIntent = new Intent(this, EditorActivity.class);       
        // This activity is not finished here, so it stays beneath the editor in the back stack.
        this.startActivity(editorIntent);
        // Must follow startActivity() directly to apply to that transition.
        overridePendingTransition(R.anim.splashscreen_exit, R.anim.activity_wait);
    }

    public void onCancelClick(View view)
    {
        // Closes only this screen and leaves the acceptance flag unchanged.
        finish();
    }

}
