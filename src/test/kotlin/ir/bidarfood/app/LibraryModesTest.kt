/*
 * Checks courier classes that pick their behaviour by a mode number or that wrap library types,
 * each against real Android objects under Robolectric. Each test builds the inputs a class
 * expects, runs it once or twice, and asserts the visible effect. The effects checked are the
 * fragment back stack and dispatcher, SQLite helpers and statements, ViewModelStore holders,
 * listener calls under a lock, the notification delegate and its preference flag, a tracker's
 * state and a form-encoded pair. The tests share nothing beyond the application context.
 */
package ir.bidarfood.app

import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.C_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.K_2
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import R.n_2
import app.courier.BackPressHandler
import app.courier.FormEncoder
import app.courier.ProviderLambda
import app.courier.ServiceAction
import app.courier.UrlOpener
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.io.File
import java.util.AbstractMap.SimpleEntry

@RunWith(RobolectricTestRunner::class)
class LibraryModesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fragmentBackRunsPendingWorkThenPopsOrPassesOn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var passedOn = 0
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { passedOn++ }
        })
        val manager = activity.supportFragmentManager
        // C_2 carries the real manager and the activity's dispatcher, so the handler's pending
        // work, its pop and its pass-on all act on real objects.
        val handler = BackPressHandler(C_2(manager, activity.onBackPressedDispatcher))
        // commit() only queues the add, so the press must run pending work first; otherwise the
        // back stack would still read empty and the press would be passed on.
        manager.beginTransaction().add(Fragment(), "f").addToBackStack(null).commit()
        // First press: the stack holds one entry, so it is popped and the fragment removed, and
        // the callback is not reached.
        handler.onBackPressed()
        assertEquals(0, manager.backStackEntryCount)
        assertNull(manager.findFragmentByTag("f"))
        assertEquals(0, passedOn)
        // Second press: the stack is empty, so the press goes to the dispatcher and reaches the
        // callback registered above.
        handler.onBackPressed()
        assertEquals(1, passedOn)
    }

    @Test
    fun providerModes() {
        // create(null) opens an in-memory database, so no file is left behind.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (v)")
        val statements = ProviderLambda(1, n_2(db, "INSERT INTO t VALUES (1)"))
        // Mode 1 compiles a fresh statement on every call rather than returning one shared
        // instance.
        assertNotSame(statements.invoke(), statements.invoke())

        var created = 0
        val schema = object : W.f_2.Callback(1) {
            override fun onCreate(db: SQLiteDatabase) { created++ }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // Mode 2 builds a helper from the settings: with no-backup on, the name resolves to a file
        // under noBackupFilesDir, and write-ahead logging follows the last flag.
        val noBackup = ProviderLambda(2, W.g_2(context, "a.db", schema, true, false, true)).invoke() as W.f_2
        assertEquals(File(context.noBackupFilesDir, "a.db").absolutePath, noBackup.databaseName)
        assertTrue(noBackup.writableDatabase.isWriteAheadLoggingEnabled)
        // onCreate ran once, when writableDatabase first opened the new file; the second helper is
        // not opened until later.
        assertEquals(1, created)
        // With both flags off, the name stays relative and logging stays off.
        val plain = ProviderLambda(2, W.g_2(context, "b.db", schema, false, false, false)).invoke() as W.f_2
        assertEquals("b.db", plain.databaseName)
        assertFalse(plain.writableDatabase.isWriteAheadLoggingEnabled)
        listOf(db, noBackup, plain).forEach { it.close() }

        // Each call gives an owner with its own empty ViewModelStore.
        fun owner() = object : ViewModelStoreOwner {
            val store = ViewModelStore()
            override fun getViewModelStore() = store
        }
        val one = owner()
        val holder = ProviderLambda(3, one).invoke() as K_2
        // Mode 3 keeps its holder in the owner's store, so the same owner yields the same instance
        // and a new owner yields a new one.
        assertSame(holder, ProviderLambda(3, one).invoke())
        assertNotSame(holder, ProviderLambda(3, owner()).invoke())

        // Mode 4 turns an array of three elements into a new array of the same length that holds
        // only nulls.
        assertArrayEquals(arrayOfNulls<h0.c_2>(3), ProviderLambda(4, arrayOf(c2.f_2(), c2.f_2(), c2.f_2())).invoke() as Array<*>)
    }

    @Test
    fun listenersHearUnderTheLock() {
        val source = d0.f_2()
        val id = l0.j_2("w1")
        val heard = ArrayList<String>()
        // Each of the two listeners records the id, the reschedule flag and whether the calling
        // thread held source.k at the time.
        repeat(2) { source.j.add(d0.c_2 { got, flag -> heard += "${got.id} $flag ${Thread.holdsLock(source.k)}" }) }
        ServiceAction(source, id).run()
        // Both listeners ran, in order, with the flag false and the lock held.
        assertEquals(listOf("w1 false true", "w1 false true"), heard)
    }

    @Test
    fun notificationDelegateForOwnUidOnly() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val prefs = context.getSharedPreferences("com.google.firebase.messaging", 0)
        // Runs mode 2 with a fresh task source and reports whether the action completed the task,
        // which it must do whether or not it changed anything.
        fun run(enabled: Boolean) = TaskCompletionSource<Void>().also { ServiceAction(context, enabled, it, 2).run() }.task.isComplete

        // A caller from another uid: the task still completes, but no delegate is set and no flag
        // is written.
        ShadowBinder.setCallingUid(context.applicationInfo.uid + 1)
        assertTrue(run(true))
        assertNull(manager.notificationDelegate)
        assertFalse(prefs.contains("proxy_notification_initialized"))

        // From the app's own uid, enabling sets the delegate and records the flag in the messaging
        // preferences.
        ShadowBinder.setCallingUid(context.applicationInfo.uid)
        assertTrue(run(true))
        assertEquals("com.google.android.gms", manager.notificationDelegate)
        assertTrue(prefs.getBoolean("proxy_notification_initialized", false))
        // Disabling clears a delegate that the action itself set.
        assertTrue(run(false))
        assertNull(manager.notificationDelegate)
        // A delegate naming another package is left as it is when disabling.
        manager.notificationDelegate = "other.app"
        run(false)
        assertEquals("other.app", manager.notificationDelegate)
    }

    @Test
    fun trackerStopsWhenItsLastListenerGoes() {
        val tracker = j0.f_2()
        val controller = i0.d_2(tracker)
        val first = i0.b_2()
        val second = i0.b_2()
        // With two listeners, removing one must leave the tracker running.
        tracker.d += listOf(first, second)
        UrlOpener(controller, 1, first).invoke()
        // Removing the same listener a second time changes nothing.
        UrlOpener(controller, 1, first).invoke()
        assertTrue(tracker.tracking)
        // Removing the last listener stops tracking.
        UrlOpener(controller, 1, second).invoke()
        assertFalse(tracker.tracking)
    }

    @Test
    fun formEncoder() {
        // Key and value are form-encoded and joined by '=': the space becomes '+' and '&' becomes
        // %26.
        assertEquals("a+b=x%26y", FormEncoder.ENCODER.invoke(SimpleEntry("a b", "x&y")))
        // Entries are cast to strings, so an Integer key fails with ClassCastException instead of
        // being converted.
        assertThrows(ClassCastException::class.java) { FormEncoder.ENCODER.invoke(SimpleEntry(1, "x")) }
    }
}
