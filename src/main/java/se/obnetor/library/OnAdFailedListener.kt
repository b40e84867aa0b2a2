package se.obnetor.library

/** Told when an ad could not be shown. */
interface OnAdFailedListener
