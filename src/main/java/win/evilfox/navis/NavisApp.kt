/*
 * Stores the running Application in a static reference, set when the process starts, for code
 * elsewhere to reach it.
 */
package win.evilfox.navis

import android.app.Application

class NavisApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Reading it before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var instance: NavisApp
            private set
    }
}
