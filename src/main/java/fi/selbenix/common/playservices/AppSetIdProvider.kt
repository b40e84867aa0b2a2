/*
 * Turns the Play services app set ID task into a Single delivered on UiScheduler.scheduler,
 * emitting the id and scope on success and AppSetInfo.empty() on failure.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single

object AppSetIdProvider {

    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single.create { emitter ->
            val client = AppSet.getClient(context)
            val appSetIdInfoTask = client.appSetIdInfo

            appSetIdInfoTask.addOnSuccessListener { appSetIdInfo ->
                emitter.onSuccess(AppSetInfo(
                    id = appSetIdInfo.id,
                    scope = appSetIdInfo.scope
                ))
            }

            // Failures emit the empty value instead of an error, and onErrorReturn does the same
            // for anything thrown, so subscribers see no error.
            appSetIdInfoTask.addOnFailureListener {
                emitter.onSuccess(AppSetInfo.empty())
            }
            // ignore cancellations
        }
            .onErrorReturn { AppSetInfo.empty() }
            .observeOn(UiScheduler.scheduler)
    }

}
