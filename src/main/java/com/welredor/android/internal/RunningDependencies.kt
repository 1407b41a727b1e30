package com.welredor.android.internal

/** What queued functions are given once the library has started. */
internal class RunningDependencies(val triggersProviderImpl: TriggersProviderImpl)
