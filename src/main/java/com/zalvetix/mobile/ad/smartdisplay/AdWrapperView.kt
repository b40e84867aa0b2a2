/*
 * Hosts one banner view inside a frame and destroys it either on an explicit destroy call or when
 * an observed lifecycle reaches its destroy event.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.smartadserver.android.library.ui.SASBannerView
import se.obnetor.library.Destroyable

internal class AdWrapperView(context: Context) : FrameLayout(context), DefaultLifecycleObserver, Destroyable
{
    // A non-null value is attached as a child of this frame, while assigning null only drops the
    // reference.
    var view: SASBannerView? = null
    set(value) {
        if (value != null)
        {
            addView(value)
        }
        field = value
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroy()
    }

    override fun destroy() {
        this.view?.onDestroy()
        this.view = null
    }


}
