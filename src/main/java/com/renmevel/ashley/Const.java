/*
 * Gathers app-wide constants: preference and intent keys, link prefixes, return codes, timing
 * values, a label colour and small enums that switch purchase behaviour. SALT and COLOR_LABEL need
 * computation and are set in the static initializer. AshleyApplication compares the forced-error
 * setting with ApiForcedError.All to bypass purchase network calls.
 */
package com.renmevel.ashley;

import android.graphics.Color;

public final class Const {
   public static final byte[] SALT;
   public static final String WEB_LINK_PREFIX = "http";
   public static final String MAIL_LINK_PREFIX = "mailto:";
   public static final String TELEPHONE_LINK_PREFIX = "tel:";
   public static final String pref1strun = "firstrun";
   public static final String FX_MODE = "FXMode";
   public static final String HAPTIC_FEEDBACK = "HapticFeedback";
   public static final int LABEL_DEFAULTFONTSIZE = 8;
   /**
    * The return codes are distinct powers of two (8, 4, 2), so they can be tested as bit flags.
    */
   public static final int RETURN_TAPE = 8;
   public static final int RETURN_HELP = 4;
   public static final int RETURN_PREFERENCES = 2;
   public static final int BKSPC_KEY = 39;
   public static final int VIBETIMING = 60;
   /**
    * Set in the static block; Color.rgb(179, 54, 23) packs to 0xFFB33617 with full alpha.
    */
   public static final int COLOR_LABEL;
   /**
    * 432000 seconds is five days; multiplied by TIME_MILLISECONDS_PER_SECOND it is 432,000,000 ms.
    */
   public static final long GRACE_PERIOD_SECONDS_PRODUCTION = 432000L;
   /**
    * 300 seconds is five minutes, giving debug builds a much shorter window.
    */
   public static final long GRACE_PERIOD_SECONDS_DEBUG = 300L;
   public static final long TIME_MILLISECONDS_PER_SECOND = 1000L;
   public static final String OUTPUT_FILE_FORMAT = ".html";
   public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

   static {
      // A 20-byte array assigned once when the class loads.
      byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      SALT = salt;
      COLOR_LABEL = Color.rgb(179, 54, 23);
   }

   /**
    * BuildConfig.BUILD_TYPE holds one of these names, so a build type can be compared against
    * them.
    */
   public static final class BuildType {
      public static final String DEBUG = "debug";
      public static final String DEBUG_AUTOMATION_TESTING = "debugAutomationTesting";
      public static final String RELEASE = "release";
   }

   /**
    * Declaration order fixes the ordinals: Default is 0, BeforeSubscriptions 1 and
    * AfterSubscriptions 2.
    */
   public static enum SubscriptionMigrationPhase {
      Default,
      BeforeSubscriptions,
      AfterSubscriptions;
   }

   /**
    * With All, AshleyApplication skips the configuration request and receipt validation and passes
    * Helper's forced exception to the purchase listener; with None, the normal path runs.
    */
   public static enum ApiForcedError {
      None,
      All;
   }

   public static final class RequestKey {
      public static final String APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE = "APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE";
      public static final String APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE = "APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE";
      public static final String APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED = "APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED";
      public static final String INVISIBLE_FRAGMENT_ERROR = "INVISIBLE_FRAGMENT_ERROR";
   }

   public static final class IntentKey {
      public static final String CHANGED_SUBSCRIPTION_MIGRATION_PHASE = "CHANGED_SUBSCRIPTION_MIGRATION_PHASE";
      public static final String CLAIM = "CLAIM";
      public static final String DELETED = "DELETED";
      public static final String EMAIL = "EMAIL";
      /**
       * Same key as the ERROR extra that AshleyApplication's transaction receiver reads as a
       * literal.
       */
      public static final String ERROR = "ERROR";
      public static final String EXTERNAL_URL = "EXTERNAL_URL";
      public static final String HTML = "HTML";
      public static final String IS_VIDEO = "IS_VIDEO";
      public static final String KEY = "KEY";
      public static final String LEGACY_ACCESS = "LEGACY_ACCESS";
      public static final String TOKEN = "TOKEN";
      public static final String URL = "URL";
      public static final String WELCOME_PAGES = "WELCOME_PAGES";
   }
}
