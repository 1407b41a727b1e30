// Stand-in for the query engine, which computes the user's cohort states from their events and the
// organisation's queries. The engine is not part of this project: this one only holds the states.
package com.welredor.queryengine

import io.reactivex.subjects.BehaviorSubject

class QueryEngine {
    /** Cohort id to the activation types it is active for; starts empty. */
    val cohortStates: BehaviorSubject<Map<String, List<String>>> = BehaviorSubject.createDefault(emptyMap())
}
