/*
 * Sets up the application and the calculator core once per process, then shows the keypad and the
 * display. Each key press goes to CalcCore by its key code, and the display is redrawn from
 * CalcCore.GetMainDisplay. The core's context is saved through Preferences on every pause and
 * shown again on every resume. The amortization action packs the core's current amortization
 * figures into an Intent for TapeView.
 */
package com.renmevel.ashley.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.Const;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.objects.LabelButton;
import com.renmevel.ashley.objects.UIButton;
import com.renmevel.ashley.utility.Helper;

import java.nio.ByteBuffer;

/**
 * The launcher: starts the application's parts and the calculator core, shows the keypad and
 * the menu drawer.
 */
public class MainActivity extends BaseMainActivity {
    private TextView display;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AshleyApplication application = (AshleyApplication) getApplication();
        // Fonts are loaded once per process, so their absence marks the first start.
        if (application.getFont() == null) {
            application.init(this);
            CalcCore.Init(application.GetCalcCoreModel());
            application.pushContext();
            // A first run writes the default preferences and marks the first run as done; any
            // later run restores the core's saved context instead.
            if (Preferences.isFirstRun(this)) {
                Preferences.setDefaultPrefs(this, false);
                Preferences.setFirstRun(this);
            } else {
                Preferences.restoreContext(this);
            }
        }
        super.onCreate(savedInstanceState);
        resetPreferencesIfNeeded();

        setContentView(R.layout.main);
        _drawer = findViewById(R.id.drawer);
        ((LabelButton) findViewById(R.id.label)).setReference(findViewById(R.id.key_amort));
        display = findViewById(R.id.display);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed the core meanwhile, such as Preferences' reset.
        display.setText(CalcCore.GetMainDisplay());
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause, so the core's state is already stored should the process be
        // killed while in the background.
        Preferences.saveContext(this);
        super.onPause();
    }

    public void pressedKey(View v) {
        // Every view wired to this handler must be a UIButton, or the cast fails.
        CalcCore.KeyPress(((UIButton) v).getKeyCode());
        Helper.vibrateIfNeeded(this);
        display.setText(CalcCore.GetMainDisplay());
    }

    public void pressedMenu(View v) {
        openDrawerMenu();
    }

    public void pressedAmortization(View v) {
        // One buffer serves both range reads: each getter writes into it, and readPreferenceDouble
        // reads the value back before the next getter overwrites it.
        ByteBuffer buffer = CalcCore.allocatePreference();
        Intent intent = new Intent(this, TapeView.class);
        intent.putExtra("com.renmevel.ashley.ismail", true);
        intent.putExtra("com.renmevel.ashley.periodic", CalcCore.isPeriodicAmort());
        CalcCore.getAmortRangeBegin(buffer);
        intent.putExtra("com.renmevel.ashley.starting", CalcCore.readPreferenceDouble(buffer));
        CalcCore.getAmortRangeEnd(buffer);
        intent.putExtra("com.renmevel.ashley.ending", CalcCore.readPreferenceDouble(buffer));
        intent.putExtra("com.renmevel.ashley.td", CalcCore.getTaxDedValue());
        intent.putExtra("com.renmevel.ashley.ti", CalcCore.getTtlIntValue());
        intent.putExtra("com.renmevel.ashley.ttlpi", CalcCore.getTtlPIValue());
        // The same formatted loan text goes out under both the loan key and the Arg key.
        String loan = TapeView.mailBody(CalcCore.getLoanAPR());
        intent.putExtra("com.renmevel.ashley.loan", loan);
        intent.putExtra("com.renmevel.ashley.Arg", loan);
        intent.putExtra("com.renmevel.ashley.titleTape", "Amortization");
        startActivityForResult(intent, Const.RETURN_TAPE);
        closeDrawerMenu();
    }
}
