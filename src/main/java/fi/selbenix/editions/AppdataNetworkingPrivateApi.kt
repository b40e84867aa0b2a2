package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue

object AppdataNetworkingPrivateApi {
    /** A download queue over its own Cronet engine, also making the downloads it runs. */
    fun createAppdataNetworking(context: Context): IAppdataNetworking =
        AppdataNetworking(URLDownloadQueue("appdata", context.applicationContext))

    private class AppdataNetworking(queue: URLDownloadQueue) :
        IAppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory
}
