package se.obnetor.library.keywords

/** Resolves the keyword targeting of ad requests; the SmartDisplay provider requests none. */
class KeyWordResolver
