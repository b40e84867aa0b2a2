package se.obnetor.iap.epaper.ui

/**
 * Told by the adapter when an item is tapped in selection mode and when items were deleted.
 */
interface IOnItemClickListener {
    fun onClick(position: Int)

    fun onDeleteItem()
}
