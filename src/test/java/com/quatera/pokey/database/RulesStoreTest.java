package com.quatera.pokey.database;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.kenshilib.model.Rules;
import com.quatera.pokey.model.PhoneInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class RulesStoreTest {
  private final Context context = ApplicationProvider.getApplicationContext();

  /** The singleton outlives a test in Robolectric's shared sandbox; each test opens its own file. */
  @Before
  public void freshDatabase() throws Exception {
    java.lang.reflect.Field instance = RulesDatabase.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    // With INSTANCE null the next call opens the database from its file again, so a version-1 file
    // written by a test goes through the migration.
    instance.set(null, null);
  }

  private static RuleEntity rule(String pkg, int unsuccessful) {
    // One rule named pkg + ".rule", version code 1, no control-tree capture.
    return new RuleEntity(pkg + ".rule", pkg, new Rules[] {new Rules()}, unsuccessful, 1L, false);
  }

  @Test
  public void rulesWorkerStoresUpdatesAndReportsRules() throws Exception {
    // Writes complete asynchronously, hence each wait before reading back.
    RulesWorker.Companion.insertRule(context, rule("a.b", 0));
    RulesWorker.Companion.insertRule(context, rule("c.d", 2));
    Await.until(() -> RulesWorker.Companion.getAll(context).size() == 2);
    assertEquals(1, RulesWorker.Companion.getByPkgName(context, "a.b").getRuleData().length);
    assertNull(RulesWorker.Companion.getByPkgName(context, "x.y"));

    RulesWorker.Companion.updateUnsuccessfulSessionCount(context, "a.b", 5);
    RulesWorker.Companion.updateVersionCode(context, "a.b", 12L);
    RulesWorker.Companion.updateUnsuccessfulSessionCount(context, "c.d", 7);
    Await.until(() -> RulesWorker.Companion.getByPkgName(context, "a.b").getVersionCode() == 12L
        && RulesWorker.Companion.getByPkgName(context, "c.d").getUnsuccessfulSessionCount() == 7);
    RulesWorker.Companion.resetUnsuccessfulSessionCount(context, "c.d");
    // After the updates a.b has 5 sessions and version 12; c.d had 7 and is reset to 0.
    Await.until(() -> RulesWorker.Companion.getByPkgName(context, "c.d").getUnsuccessfulSessionCount() == 0);

    // Only rules with five or more unsuccessful sessions reach the phone-status record.
    StringBuilder payload = new StringBuilder();
    new PhoneInfo(context, "n", "b", "50", 0, 1, 1, 1, 1, 0, "en", "", 0, 0, "201", 1).addHttpParameters(payload);
    String sent = java.net.URLDecoder.decode(payload.toString(), "UTF-8");
    // Each entry is pkg, count, version code: a.b,5,12 is sent, while c.d at 0 is left out.
    assertTrue(sent, sent.contains("phone_info[accessibility_unsuccessful_sessions]=a.b,5,12&"));
    assertFalse(sent, sent.contains("c.d,"));

    RulesWorker.Companion.deleteAllRules(context);
    Await.until(() -> RulesWorker.Companion.getAll(context).isEmpty());
  }

  @Test
  public void versionOneDatabaseOpensThroughTheMigration() throws Exception {
    // Written by hand with the version-1 schema, which has no captureControlTree column.
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("kenshi_database.db"), null);
    old.execSQL("CREATE TABLE RuleEntity (name TEXT NOT NULL, pkg TEXT NOT NULL, ruleData TEXT NOT NULL, "
        + "unsuccessfulSessionCount INTEGER NOT NULL, versionCode INTEGER NOT NULL, PRIMARY KEY(name))");
    old.execSQL("INSERT INTO RuleEntity VALUES ('r', 'old.pkg', '[{}]', 6, 3)");
    old.setVersion(1);
    old.close();

    // This first access opens and migrates the file; the old count survives and the new column
    // reads false.
    RuleEntity migrated = RulesWorker.Companion.getByPkgName(context, "old.pkg");
    assertEquals(6, migrated.getUnsuccessfulSessionCount());
    assertFalse(migrated.getCaptureControlTree());
    // SQLite keeps the schema version in user_version; 2 after the migration.
    Cursor version = RulesDatabase.Companion.getInstance(context).getOpenHelper().getReadableDatabase().query("PRAGMA user_version");
    version.moveToFirst();
    assertEquals(2, version.getInt(0));
    version.close();
  }
}
