package com.welredor.android

/** A running trigger subscription; closing it stops its callbacks. */
interface TriggerAction {
    /**
     * Stops further callbacks. A caller that loses the action cannot stop them.
     */
    fun close()
}
