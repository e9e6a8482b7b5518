/*
 * Shows the settings screen from R.xml.preferences and keeps it in step with CalcCore, whose
 * preferences and context it also persists. List and checkbox changes go through CCPref.Write,
 * which writes the value into the core and then calls saveContext to store each exported context
 * array in SharedPreferences as Base64 under "context0", "context1" and so on; restoreContext
 * reads them back. setDefaultPrefs copies the core's current values into SharedPreferences before
 * the screen is built, so the widgets show them. onCreate and onResume push a cleared calculator
 * context, and onPause and onDestroy pop one, so pushes and pops pair up over the lifecycle.
 */
package com.renmevel.ashley.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.data.Settings;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;

import java.nio.ByteBuffer;
import java.util.Set;

public class Preferences extends PreferenceActivity {
  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult.
   */
  protected static final class RequestCode {
    public static final int LEGACY_ACCOUNT_CREATED = 9006;
    public static final int LEGACY_ACCOUNT_DELETION = 9004;
  }
  // ------------------------------------------------------------------------------------------- //
  // --- Show Reset Dialog -------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //
  private void showResetDialog() {
    // Cancel does nothing; Reset runs performReset, which resets the core and closes the screen.
    new AlertDialog.Builder(Preferences.this)
      .setTitle(                getBaseContext().getString(R.string.reset_dialog_title))
      .setIcon(                 R.drawable.resetdialog)
      .setMessage(              getBaseContext().getString(R.string.reset_dialog_text))
      .setNegativeButton(       getBaseContext().getString(R.string.cancel),  Preferences::ignoreDialogClick)
      .setPositiveButton(       getBaseContext().getString(R.string.reset),   this::performReset)
      .create()
      .show()
    ;
  }

  // ------------------------------------------------------------------------------------------- //
  // --- Preference Screen -------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  private void buildPreferenceScreen() {
    // Read before the rebuild because it decides whether BeginEndMode starts enabled.
    boolean fxMode = Settings.getInstance().isFXMode(getBaseContext());

    // Clearing first lets this method run again, as onActivityResult does after a deletion,
    // without duplicating entries.
    if(getPreferenceScreen() != null) {
      getPreferenceScreen().removeAll();
    }
    addPreferencesFromResource(R.xml.preferences);
    PreferenceGroup rootGroup = getPreferenceScreen();
    if(getResources().getBoolean(R.bool.has_google_account_link)) {
      String legacyCategoryKey = getString(R.string.preference_key_account_settings);
      PreferenceCategory categoryGroup = (PreferenceCategory)rootGroup.findPreference(legacyCategoryKey);
      Preference deleteLegacyPreference = rootGroup.findPreference(getString(R.string.preference_key_delete_legacy_access));
      Preference createLegacyPreference = rootGroup.findPreference(getString(R.string.preference_key_create_legacy_access));
      // Exactly one of the create and delete entries survives, chosen by whether legacy access
      // already exists, and the category is dropped if that leaves it empty.
      if(InAppPurchaseHelper.hasApplicationLegacyAccess(this)){
        categoryGroup.removePreference(createLegacyPreference);
      } else {
        categoryGroup.removePreference(deleteLegacyPreference);
      }
      if(categoryGroup.getPreferenceCount() == 0) {
        rootGroup.removePreference(categoryGroup);
      }
    }
    // Only preferences inside a top-level PreferenceCategory get listeners; entries placed
    // directly under the root are left unwired.
    for (int i = 0; i < rootGroup.getPreferenceCount(); i++) {
      Preference p = rootGroup.getPreference(i);
      if(p instanceof PreferenceCategory) {

        PreferenceCategory cat = (PreferenceCategory)p;

        for(int indexItem = 0; indexItem < cat.getPreferenceCount(); indexItem++) {
          Preference pref = cat.getPreference(indexItem);
          final String key = pref.getKey();
          if (key.equals("Reset")) {
            pref.setOnPreferenceClickListener(this::onResetClicked);
          } else if (key.equals(getString(R.string.preference_key_delete_legacy_access))) {
            pref.setOnPreferenceClickListener(this::onDeleteLegacyClicked);
            String legacyAccessEmail = "";
            // If the stored legacy access cannot be read, the error is printed and the summary
            // stays empty instead of the screen failing.
            try {
              legacyAccessEmail = com.zenvavo.inapppurchasemanager.data.Settings
                      .getInstance()
                      .getApplicationLegacyAccess(this)
                      .getEmail();
            } catch (Exception e) {
              e.printStackTrace();
            }
            pref.setSummary(legacyAccessEmail);
          } else if (key.equals(getString(R.string.preference_key_create_legacy_access))) {
            pref.setOnPreferenceClickListener(this::onCreateLegacyClicked);
          } else if (pref instanceof ListPreference) {
            ListPreference list = (ListPreference) pref;
            // The summary starts as the current entry label and is replaced by
            // onListPreferenceChanged on each change.
            list.setSummary(list.getEntry());
            list.setOnPreferenceChangeListener((preference, newValue) ->
                    onListPreferenceChanged(key, preference, newValue));
            // Unless GetCalcCoreModel returns 13, BeginEndMode is enabled only in FX mode, and
            // setShouldDisableView makes it also look disabled; onTogglePreferenceChanged keeps
            // this in step when FXMode changes.
            if (key.equals("BeginEndMode") && AshleyApplication.sharedInstance().GetCalcCoreModel() != 13) {
              pref.setShouldDisableView(true);
              pref.setEnabled(fxMode);
            }
          } else if (pref instanceof CheckBoxPreference) {
            pref.setOnPreferenceChangeListener((preference, newValue) ->
                    onTogglePreferenceChanged(key, preference, newValue));
          }
        }
      }
    }
  }

  // ------------------------------------------------------------------------------------------- //
  // --- Ignore Dialog Click Handler ----------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //
  private static void ignoreDialogClick(DialogInterface dialog, int which) {

  }

  // ------------------------------------------------------------------------------------------- //
  // --- Perform Reset ------------------------------------------------------------------------ //
  // ------------------------------------------------------------------------------------------- //
  private void performReset(DialogInterface dialogInterface, int i) {
    // The core is reset first so setDefaultPrefs copies its fresh values into SharedPreferences,
    // and saveContext then stores the reset context before the screen closes.
    CalcCore.TotalReset();
    setDefaultPrefs(getBaseContext(), false);
    saveContext(getBaseContext());
    finish();
  }
  private boolean onResetClicked(Preference preference) {
    showResetDialog();
    // Returning false leaves the click unconsumed, so the preference's default click handling
    // still runs after the dialog is shown.
    return false;
  }

  private boolean onDeleteLegacyClicked(Preference preference) {
    showDeleteLegacyDialog();
    return false;
  }

  private boolean onCreateLegacyClicked(Preference preference) {
    showAddLegacyDialog();
    return false;
  }

  private boolean onListPreferenceChanged(String key, Preference preference, Object newValue) {
    // The new value is used both as the stored int and as an index into the entries, so entry
    // values must be "0", "1" and so on in entry order; choosing "2" writes 2 and shows
    // entries[2]. A non-numeric value throws NumberFormatException.
    int value = Integer.parseInt((String) newValue);
    CCPref.Write(getBaseContext(), key, value);
    ListPreference listPreference = (ListPreference) preference;
    preference.setSummary(listPreference.getEntries()[value]);
    return true; // allow GUI to update for this change
  }

  private boolean onTogglePreferenceChanged(String key, Preference preference, Object newValue) {
    // Checkboxes are stored in the core as 1 or 0, and changing FXMode also enables or disables
    // BeginEndMode, matching buildPreferenceScreen.
    int value = ((Boolean) newValue) ? 1 : 0;
    if(key.equals("FXMode")){
      Preference beginEndModePref = findPreference("BeginEndMode");
      beginEndModePref.setEnabled(value == 1);
    }
    CCPref.Write(getBaseContext(), key, value);
    return true; // allow GUI to update for this change
  }

  private void onDoneClicked(View toolbarButton) {
    finish();
  }

  private void onAddLegacyConfirmed(DialogInterface dialogInterface, int i) {
    startLegacySignIn();
  }

  private void onDeleteLegacyConfirmed(DialogInterface dialogInterface, int i) {
    launchLegacyDeletion();
  }

  private void launchLegacyDeletion() {
    try {
      startActivityForResult(
        ApplicationLegacyAccessDeletionActivity.newFragment(this, com.zenvavo.inapppurchasemanager.data.Settings.getInstance().getApplicationLegacyAccess(this)),
        RequestCode.LEGACY_ACCOUNT_DELETION);
    }catch (Exception e) {
      e.printStackTrace();
      Helper.showErrorAlert(this, e);
    }
  }

  private void showAddLegacyDialog() {
    new AlertDialog.Builder(this)
      .setTitle(getString(R.string.alert_add_legacy_access_title))
      .setMessage(getString(R.string.alert_add_legacy_access_message))
      .setPositiveButton(R.string.legacy_user_terms_accept_button, this::onAddLegacyConfirmed)
      .setNegativeButton(getString(R.string.cancel), null)
      .setCancelable(false)
      .show();
  }

  private void showDeleteLegacyDialog() {
    // The warning variant of the message is chosen only when there is neither a legacy in-app
    // purchase nor a legacy install.
    boolean showGooglePlayWarning = !(InAppPurchaseHelper.hasLegacyInAppPurchase(this)||InAppPurchaseHelper.isLegacyInstall(this));
    int titleResource = R.string.alert_delete_legacy_access_title;
    int messageResource = showGooglePlayWarning
                          ? R.string.alert_delete_legacy_access_from_purchase_message
                          : R.string.alert_delete_legacy_access_message;
    int posRes = R.string.alert_delete_legacy_access_confirm_button;
    int negRes = R.string.alert_delete_legacy_access_cancel_button;

    // Not cancelable, so the dialog closes only through a button; the neutral button's null
    // listener just dismisses it.
    AlertDialog.Builder builder =
      new AlertDialog.Builder(this)
      .setTitle(titleResource)
      .setMessage(messageResource)
      .setPositiveButton(
        posRes,
        this::onDeleteLegacyConfirmed
      )
      .setNeutralButton(
        negRes,
        null
      )
      .setCancelable(false);


    builder.show();
  }

  private void startLegacySignIn() {
    startActivityForResult(new Intent(this, ApplicationLegacyAccessSignInActivity.class), RequestCode.LEGACY_ACCOUNT_CREATED);
  }

  // ------------------------------------------------------------------------------------------- //
  // --- Save And Restore --------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  static boolean isFirstRun(Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstrun", true); }

  public static void restoreContext(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The live context is exported only to learn how many arrays there are and how long each must
    // be.
    byte[][] scratchArray   = ((AshleyApplication)context.getApplicationContext()).getMainCCContext().exportContext();
    byte[][] stateArray     = new byte[scratchArray.length][];
    for (int i = 0; i < stateArray.length; i++) {
      // A missing key yields an empty string, which decodes to an empty array and fails the length
      // check unless the live array is also empty.
      String s = prefs.getString("context"+i, "");
      try {
        stateArray[i] = Base64.decode(s, Base64.DEFAULT);
      } catch (Exception e) {
        return;
      }
      // Any decode failure or length mismatch returns before the core is touched, so the context
      // is restored in full or not at all; a stored array of 7 bytes against a live one of 8
      // aborts.
      if (stateArray[i].length != scratchArray[i].length) {
        return;
      }
    }

    ((AshleyApplication)context.getApplicationContext()).getMainCCContext().updatewithdata(stateArray);
    ((AshleyApplication)context.getApplicationContext()).getMainCCContext().resetthenrestore();

  }

  public static void saveContext(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    CalcCore.Context cxt = ((AshleyApplication)context.getApplicationContext()).getMainCCContext();
    // save runs before exportContext so the exported arrays include the latest state; the keys
    // match those restoreContext reads.
    cxt.save();
    byte[][] stateArray = cxt.exportContext();
    SharedPreferences.Editor editor = prefs.edit();
    String s;
    for (int i = 0; i < stateArray.length; i++) {
      s = Base64.encodeToString(stateArray[i], Base64.DEFAULT);
      editor.putString("context"+i, s);
    }
    // commit writes synchronously, so the data is stored before callers such as performReset
    // finish the activity.
    editor.commit();
  }


  static void setDefaultPrefs(Context context, boolean reset) {
    // With readAgain false, XML defaults are applied only if they were never applied before; the
    // loop then overwrites every stored key with the value the core reports.
    PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    CCPref p;
    SharedPreferences.Editor e = sp.edit();
    Set<String> k = sp.getAll().keySet();
    // Each key is looked up in the core through CCPref: toggle types become booleans for the
    // checkboxes, other numeric types become strings for the lists, and keys the core does not
    // know are forced to false only when reset is true.
    for (String s : k) {
      p = new CCPref(s);
      if (p.isToggle()) {
        e.putBoolean(s, p.value == 1);
      } else if (p.isNumber()) {
        e.putString(s, String.valueOf(p.value));
      } else if (p.isUnknown() && reset) {
        e.putBoolean(s, false);
      }
    }
    e.commit();
    // Called again with readAgain true, it re-applies XML defaults, which fills only keys that
    // still have no value.
    PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
  }

  static void setFirstRun(Context context) {
    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // isFirstRun reads this flag with a default of true, so it reports a first run until this is
    // committed.
    e.putBoolean("firstrun", false);
    e.commit();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A deletion result rebuilds the screen whatever its resultCode so the legacy entries match
    // the new state, and a creation result closes the screen.
    switch(requestCode) {
      case RequestCode.LEGACY_ACCOUNT_DELETION:{
        buildPreferenceScreen();
        break;
      }
      case RequestCode.LEGACY_ACCOUNT_CREATED:{
        finish();
        break;
      }
      default: {
        //do nothing
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // ------------------------------------------------------------------------------------------- //
  // --- Class Methods: onCreate, onPause, onResume, onDestroy -------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    CalcCore.clearConvert();
    CalcCore.clearRecall();
    // Core values are copied into SharedPreferences before the XML is loaded, so the widgets show
    // them.
    setDefaultPrefs(getBaseContext(), false);
    addPreferencesFromResource(R.xml.preferences);
    View tb = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preftoolbar, null);
    setListFooter(tb);
    ImageButton   doneButton            = findViewById(R.id.PrefsDone);
    doneButton.setOnClickListener(this::onDoneClicked);
    ((AshleyApplication) getApplicationContext()).pushContext().clear();
    buildPreferenceScreen();
  }

  @Override protected void onDestroy() {
    ((AshleyApplication) getApplicationContext()).popCCContext();
    super.onDestroy();
  }

  @Override protected void onPause() {
    ((AshleyApplication) getApplicationContext()).popCCContext();
    ((AshleyApplication) getApplicationContext()).getMainCCContext().restore();
    super.onPause();
  }

  @Override protected void onResume() {
    ((AshleyApplication) getApplicationContext()).pushContext().clear();
    super.onResume();
  }
  // ------------------------------------------------------------------------------------------- //
  // --- CC Preference Class ----------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  public static class CCPref {
    /**
     * Each instance gets its own buffer from CalcCore, which readPreferences fills and
     * writePreferences sends back.
     */
    final ByteBuffer buffer  = CalcCore.allocatePreference();
    public String action;
    public int    type;
    public int    value;
    public int    view              = 0;

    public CCPref(String key) {
      action              = key;
      // The flag is true here and false in Write; the returned type code drives isNumber, isToggle
      // and isUnknown.
      type                = CalcCore.readPreferences(action, buffer, true);

      if (isNumber()) {
        value             = CalcCore.readPreferenceInt(buffer);
      }
      setViewForType(type);
    }

    public static CCPref Write(Context context, String key, int value) {
      CCPref pref         = new CCPref();
      pref.action         = key;
      pref.type           = CalcCore.readPreferences(pref.action, pref.buffer, false);
      AshleyApplication alf = (AshleyApplication)context.getApplicationContext();
      // If the core does not know FXMode, changing it re-initialises the core with 5 or 0 and
      // saves the context straight away.
      if (pref.isUnknown() && key.equals("FXMode")) {
        if (value == 1) {
          CalcCore.Init(5);
        } else {
          CalcCore.Init(0);
        }
        alf.getMainCCContext().save();
        saveContext(alf.getBaseContext());
      }
      // Numeric values go into the buffer; for other types only the view code is updated and value
      // never reaches the buffer.
      if (pref.isNumber()) {
        CalcCore.setPreference(pref.buffer, value);
      } else {
        pref.setViewForType(pref.type);
      }
      // If the core rejects the write, null is returned and neither the main context nor
      // SharedPreferences is updated; the listeners ignore the return value.
      if (!CalcCore.writePreferences(pref.action, pref.buffer)) {
        return null;
      }
      alf.getMainCCContext().writePreferences(key, pref.buffer);
      saveContext(alf.getBaseContext());
      return pref;
    }

    public CCPref() { }
    /**
     * Type 4 counts as both a number and a toggle, so isToggle must be checked before isNumber, as
     * setDefaultPrefs does.
     */
    public boolean isNumber() { return (type == 3) || (type == 4); }
    public boolean isToggle() { return type == 4; }
    public boolean isUnknown() { return type == -1; }

    /**
     * Maps type 5 to view 2, type 6 to view 3 and any other type to 1.
     */
    private int setViewForType(int type) {
      switch (type) {
        case 5:   { view = 2; break; }
        case 6:   { view = 3; break; }
        default:  { view = 1; break; }
      }
      return view;
    }
  }
}
