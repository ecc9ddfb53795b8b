/*
 * Turns one input value into a result, choosing the handling by classId and keeping state in the
 * captured ref. Branch 0 builds a LogMessage from a split log line and remembers its date in the
 * ref for later lines. Branch 1 records a Throwable in the ref. Branch 2 hands the status and ref
 * to ClashManager. Every other id passes a FetchStatus to the IFetchObserver held in the ref and
 * clears that ref when the call throws.
 */
package com.belnovo.diodos.log

import android.util.Log
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.service.ClashManager
import com.belnovo.diodos.service.remote.IFetchObserver
import java.util.Date
import kotlin.jvm.internal.Ref

// Shared callback for several call sites; classId selects the behaviour for the captured ref.
class SharedRefCallback(val ref: Ref.ObjectRef<*>, val classId: Int) : (Any) -> Any {
    override fun invoke(arg: Any): Any {
        when (classId) {
            0 -> {
                val lastDate = ref as Ref.ObjectRef<Date>
                val parts = arg as List<String>
                // A numeric first field is read as epoch milliseconds; any other first field
                // reuses the date left by the previous call.
                val date = parts[0].toLongOrNull()?.let { Date(it) } ?: lastDate.element
                // For example, ["abc","def"] gives a Warning with text "abc:def" and the previous
                // date. A numeric first field needs a valid Level name in parts[1], because enum
                // valueOf throws otherwise.
                val message = if (parts[0].toLongOrNull() != null) LogMessage(LogMessage.Level.valueOf(parts[1]), parts[2], date)
                else LogMessage(LogMessage.Level.Warning, parts.joinToString(":"), date)
                // Saving the date lets later lines that have no timestamp carry the most recent
                // known time.
                lastDate.element = date
                return message
            }
            1 -> {
                val lastError = ref as Ref.ObjectRef<Throwable?>
                val error = arg as Throwable
                // Each call overwrites the stored error, so the ref keeps only the latest
                // Throwable.
                lastError.element = error
                return Unit
            }
            2 -> {
                val status = arg as FetchStatus
                // Unlike the other branches, this one returns whatever ClashManager.reportStatus
                // returns rather than Unit.
                return ClashManager.reportStatus(ref, status)
            }
            3 -> {
                val observerRef = ref as Ref.ObjectRef<IFetchObserver?>
                val status = arg as FetchStatus
                try {
                    observerRef.element?.updateStatus(status)
                } catch (e: Exception) {
                    // Clearing the ref after a failure turns later calls into no-ops through the
                    // safe call, so a failing observer is not called again.
                    observerRef.element = null
                    Log.w("Diodos", "Report fetch status: $e", e)
                }
                return Unit
            }
            4 -> {
                val observerRef = ref as Ref.ObjectRef<IFetchObserver?>
                val status = arg as FetchStatus
                try {
                    observerRef.element?.updateStatus(status)
                } catch (e: Exception) {
                    observerRef.element = null
                    Log.w("Diodos", "Report fetch status: $e", e)
                }
                return Unit
            }
            5 -> {
                val observerRef = ref as Ref.ObjectRef<IFetchObserver?>
                val status = arg as FetchStatus
                try {
                    observerRef.element?.updateStatus(status)
                } catch (e: Exception) {
                    observerRef.element = null
                    Log.w("Diodos", "Report fetch status: $e", e)
                }
                return Unit
            }
            6 -> {
                val observerRef = ref as Ref.ObjectRef<IFetchObserver?>
                val status = arg as FetchStatus
                try {
                    observerRef.element?.updateStatus(status)
                } catch (e: Exception) {
                    observerRef.element = null
                    Log.w("Diodos", "Report fetch status: $e", e)
                }
                return Unit
            }
            else -> {
                val observerRef = ref as Ref.ObjectRef<IFetchObserver?>
                val status = arg as FetchStatus
                try {
                    observerRef.element?.updateStatus(status)
                } catch (e: Exception) {
                    observerRef.element = null
                    Log.w("Diodos", "Report fetch status: $e", e)
                }
                return Unit
            }
        }
    }
}
