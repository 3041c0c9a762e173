// Stand-in for the fragment manager's back handling that BackPressHandler mode 1 drives (a library
// class under a short name): hands on to a real FragmentManager and OnBackPressedDispatcher.
package androidx.fragment.app;

import androidx.activity.OnBackPressedDispatcher;

public final class C_2 {
    public final FragmentManager manager;
    /** h.a: whether the manager has a back stack entry, as of the last x(). */
    public final Flag h = new Flag();
    public final Dispatcher g;

    public C_2(FragmentManager manager, OnBackPressedDispatcher dispatcher) {
        this.manager = manager;
        this.g = new Dispatcher(dispatcher);
    }

    /** Runs the pending transactions. */
    public void x(boolean allowStateLoss) {
        manager.execPendingActions(allowStateLoss);
        h.a = manager.getBackStackEntryCount() > 0;
    }

    /** Pops the top back stack entry. */
    public void O() {
        manager.popBackStackImmediate();
    }

    public static final class Flag {
        public boolean a;
    }

    public static final class Dispatcher {
        public final OnBackPressedDispatcher dispatcher;

        Dispatcher(OnBackPressedDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /** Passes the press on. */
        public void c() {
            dispatcher.onBackPressed();
        }
    }
}
