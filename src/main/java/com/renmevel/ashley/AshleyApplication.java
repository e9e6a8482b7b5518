/*
 * Holds process-wide state for the calculator app: a stack of CalcCore contexts, shared typefaces,
 * and the subscription receipt check. After init registers a local broadcast receiver and a
 * process lifecycle observer, each return to the foreground resets the validation flag when
 * subscriptions exist and automation testing is off. That round then installs a purchase listener
 * built from a fetched or bundled configuration, and only then asks for receipt validation. The
 * result comes back as a TRANSACTION_COMPLETE broadcast, which sets the flag that observers read
 * through getIsReceiptValidationComplete.
 */
package com.renmevel.ashley;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.data.Settings;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.SimplePurchaseListener;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;

import java.util.Vector;

import timber.log.Timber;

public class AshleyApplication extends Application {
   /**
    * Assigned in the constructor, so sharedInstance returns null until the platform has created
    * the Application object.
    */
   private static AshleyApplication instance;
   /**
    * Stack of calculator contexts: pushContext appends, popCCContext and dropCCContext remove the
    * last element, and index 0 is the main context.
    */
   private final Vector<CalcCore.Context> ccContexts = new Vector<>();
   private Typeface font;
   private Typeface labelFont;
   private Typeface boldItalicFont;
   private Typeface boldFont;
   private InAppPurchaseManager.PurchaseListener purchaseListener;
   /**
    * Starts false, is set back to false at the start of each foreground validation round, and is
    * set true when the TRANSACTION_COMPLETE broadcast arrives.
    */
   private final MutableLiveData<Boolean> receiptValidationComplete = new MutableLiveData<>(false);

   public AshleyApplication() {
      instance = this;
   }

   public static AshleyApplication sharedInstance() {
      return instance;
   }

   private void setUpPurchases(CompletionCallback completion) {
      InAppPurchaseManager.getInstance(this).setEnvironment(com.zenvavo.inapppurchasemanager.Const.Environment.Production);
      // With the forced error set to All, no configuration is requested; the listener gets a null
      // configuration, so the bundled one is used, along with the forced exception.
      if (Settings.getInstance().getApiForcedError(this) == Const.ApiForcedError.All) {
         this.setUpPurchaseListener(null, Helper.getApiForcedError(this), completion);
      } else {
         // The configuration arrives asynchronously, and completion runs only after the listener
         // has been installed from it.
         InAppPurchaseHelper.requestConfiguration(this, (configuration, exception) -> {
            this.onConfigurationReceived(completion, configuration, exception);
         });
      }
   }

   private LifecycleObserver createLifecycleObserver() {
      // Only onStart and onStop add behaviour; ProcessLifecycleOwner reports them for the app as a
      // whole rather than per activity.
      return new DefaultLifecycleObserver() {
         @Override
         public void onCreate(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onCreate(owner);
         }

         @Override
         public void onDestroy(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onDestroy(owner);
         }

         @Override
         public void onPause(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onPause(owner);
         }

         @Override
         public void onResume(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onResume(owner);
         }

         @Override
         public void onStart(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStart(owner);
            AshleyApplication.this.onAppEnteredForeground();
         }

         @Override
         public void onStop(LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStop(owner);
            AshleyApplication.this.onAppEnteredBackground();
         }
      };
   }

   private void onAppEnteredBackground() {
      Timber.d("onAppEnteredBackground()");
   }

   private void onAppEnteredForeground() {
      Timber.d("onAppEnteredForeground()");
      if (Helper.hasSubscriptions(this) && !Helper.isBuildAutomationTesting()) {
         // Reset before the asynchronous work so observers wait for this round's result instead of
         // acting on an earlier true.
         this.receiptValidationComplete.setValue(false);
         // validateReceipt has to wait for this completion because the forced-error path calls
         // purchaseListener directly, and the field is set only in setUpPurchaseListener.
         this.setUpPurchases(() -> {
            this.validateReceipt();
         });
      }

   }

   private void onConfigurationReceived(CompletionCallback completion, Configuration configuration, Exception exception) {
      this.setUpPurchaseListener(configuration, exception, completion);
   }

   private void onReceiptValidated(Receipt receipt, Exception exception) {
      // Any delivered result, receipt or exception, ends the round; the arguments are not
      // inspected.
      this.receiptValidationComplete.setValue(true);
   }

   private void registerTransactionReceiver() {
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Extras are read under the literal keys RECEIPT and ERROR, and a missing extra yields
            // null.
            Receipt receipt = (Receipt)intent.getSerializableExtra("RECEIPT");
            Exception error = (Exception)intent.getSerializableExtra("ERROR");
            AshleyApplication.this.onReceiptValidated(receipt, error);
         }
      };
      // Only local broadcasts with this action reach the receiver, which then calls
      // onReceiptValidated on the main thread.
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("TRANSACTION_COMPLETE"));
   }

   private void setUpPurchaseListener(Configuration configuration, Exception exception, CompletionCallback completion) {
      if (exception != null) {
         exception.printStackTrace();
      }

      // Fall back to the bundled configuration when none was received
      Configuration effectiveConfiguration = configuration == null
              ? Helper.getInAppPurchaseManagerConfigurationFromResources(this) : configuration;

      Product legacyAccessProduct = Helper.getLegacyAccessProduct(this);
      // Kept in a field so validateReceipt can call it directly when errors are forced.
      this.purchaseListener = new SimplePurchaseListener(effectiveConfiguration, legacyAccessProduct);
      InAppPurchaseManager.getInstance(this).setPurchaseListener(this.purchaseListener);
      completion.onComplete();
   }

   private void validateReceipt() {
      if (Settings.getInstance().getApiForcedError(this) == Const.ApiForcedError.All) {
         Exception forcedError = Helper.getApiForcedError(this);
         // Reports a failed validation with a null receipt and never contacts the store.
         this.purchaseListener.onReceiptValidationComplete(this, null, forcedError);
      } else {
         InAppPurchaseManager.getInstance(this).requestReceiptValidation();
      }

   }

   // Maps the configured model number to the CalcCore model id
   public int GetCalcCoreModel() {
      // Example: 3405 gives 3, 3423 gives 13, and any other value gives 0.
      int model = this.GetModel();
      if (model != 3405) {
         if (model == 3423) {
            model = 13;
         } else {
            model = 0;
         }
      } else {
         model = 3;
      }

      return model;
   }

   public int GetModel() {
      // The model number is a string resource parsed as an int; a non-numeric value throws
      // NumberFormatException.
      return Integer.parseInt(this.getBaseContext().getString(R.string.calccore_model));
   }

   public void dropCCContext() {
      // Same removal as popCCContext but without returning the new top; an empty stack is a no-op.
      if (this.ccContexts.size() > 0) {
         this.getCCContext().destroy();
         this.ccContexts.remove(this.ccContexts.size() - 1);
      }

   }

   public Typeface getBFont() {
      return this.boldFont;
   }

   public Typeface getBIFont() {
      return this.boldItalicFont;
   }

   public CalcCore.Context getCCContext() {
      // Vector.lastElement throws NoSuchElementException when no context has been pushed, and so
      // do callers such as dropCCContext.
      return this.ccContexts.lastElement();
   }

   public Typeface getFont() {
      return this.font;
   }

   public LiveData<Boolean> getIsReceiptValidationComplete() {
      return this.receiptValidationComplete;
   }

   public Typeface getLabelFont() {
      return this.labelFont;
   }

   public CalcCore.Context getMainCCContext() {
      // Throws NoSuchElementException on an empty stack, just as getCCContext does.
      return this.ccContexts.firstElement();
   }

   public void init(Context context) {
      this.registerTransactionReceiver();
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this.createLifecycleObserver());
      // The typefaces are loaded only here, so the font getters return null until init has run.
      this.font = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
      this.boldItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBoldItalic.ttf");
      this.boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBold.ttf");
      this.labelFont = Typeface.createFromAsset(context.getAssets(), "fonts/ArialBoldItalic.ttf");
   }

   public CalcCore.Context popCCContext() {
      // The top context is destroyed before it is removed; with two contexts the first is then
      // returned, with one the stack empties and null is returned.
      if (this.ccContexts.size() > 0) {
         this.getCCContext().destroy();
         this.ccContexts.remove(this.ccContexts.size() - 1);
      }

      if (this.ccContexts.size() > 0) {
         return this.getCCContext();
      } else {
         return null;
      }
   }

   public CalcCore.Context pushContext() {
      if (this.ccContexts.size() > 0) {
         // The current top is saved before the new context, built for the model from
         // GetCalcCoreModel, covers it.
         this.getCCContext().save();
      }

      this.ccContexts.add(new CalcCore.Context(this.GetCalcCoreModel()));
      return this.getCCContext();
   }

   /**
    * Invoked by setUpPurchaseListener once the purchase listener is registered.
    */
   interface CompletionCallback {
      void onComplete();
   }
}
