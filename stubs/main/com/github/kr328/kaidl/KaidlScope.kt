/*
 * Stand-in for the kaidl runtime (com.github.kr328.kaidl), which no registry serves. The app's
 * binder plumbing (kotlin.io.suspendTransaction) only needs the scope its server-side jobs run in.
 */
package com.github.kr328.kaidl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Scope of the jobs that serve suspending binder calls; one failed call does not cancel the others. */
object KaidlScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)
