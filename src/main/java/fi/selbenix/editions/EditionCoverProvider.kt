package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

public interface EditionCoverProvider {
    /**
     * Calls completion on the main thread with the cover fitted to size, or with the error. After
     * cancel() the completion is not called.
     */
    public fun coverBitmapForEdition(
        edition: Edition,
        size: IntSize,
        completion: (Bitmap?, Throwable?) -> Unit,
    ): Cancelable
}
