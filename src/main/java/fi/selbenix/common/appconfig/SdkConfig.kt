package fi.selbenix.common.appconfig

/** An SDK's app config model, parsed with Gson from the downloaded app config JSON. */
interface SdkConfig
