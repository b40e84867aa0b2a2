package fi.selbenix.editions

import android.content.Context
import fi.selbenix.common.interfaces.Cancelable

public interface EditionPresenter {
    public enum class OpenError {
        /** The edition has no finished download on disk. */
        EDITION_NOT_DOWNLOADED,
    }

    /** Starts the reader on a downloaded edition; completion gets null when it was started. */
    public fun openEdition(edition: Edition, context: Context, completion: (OpenError?) -> Unit)

    /** Returns null when the download could not be started; the listener then got the failure. */
    public fun downloadEdition(edition: Edition, listener: DownloadProgressListener): Cancelable?
}
