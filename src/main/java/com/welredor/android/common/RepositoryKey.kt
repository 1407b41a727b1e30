/*
 * Names the keys kept in the Repository; each object's string is the stored key.
 * UserIdToMetricChance also builds an adapter that reads its JSON pair into a user id and a Float
 * chance.
 */
package com.welredor.android.common

sealed class RepositoryKey(val key: String) {
    object Version : RepositoryKey("version")
    object UserId : RepositoryKey("userId")
    object SessionId : RepositoryKey("sessionId")
    object LastActivityTimestamp : RepositoryKey("lastActivityTimestamp")
    object Configuration : RepositoryKey("configuration")
    object DeviceId : RepositoryKey("deviceId")
    object EventSyncScript : RepositoryKey("eventSyncScript")

    /**
     * The user id paired with its metric chance, stored as {"first":"<user id>","second":<chance>}.
     */
    object UserIdToMetricChance : RepositoryKey("userIdToMetricChance") {
        fun repository(factory: RepositoryAdapterFactory) = factory.create(this) { json ->
            val pair = json as Map<*, *>
            // A missing field or a wrong type throws here, and the adapter reports it and yields
            // null. For example, {"first":"u","second":0.5} gives "u" to 0.5f.
            pair["first"] as String to (pair["second"] as Number).toFloat()
        }
    }
}
