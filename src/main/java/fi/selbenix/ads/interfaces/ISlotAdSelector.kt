package fi.selbenix.ads.interfaces

/** Chooses the ads shown in a reader's ad slots. */
interface ISlotAdSelector {
    fun release()

    fun setState(state: String)

    fun enableAd(identifier: String)

    fun getAdList(): String?

    fun getAd(slot: String): String?

    fun adDidDisplay(adIdentifier: String, slotName: String)

    fun adDidNotDisplay(adIdentifier: String, slotName: String)

    fun getState(): String?
}
