package se.obnetor.frt.statistics

/**
 * Sees each event before the statistics services do, and returns the event they get instead.
 */
interface StatisticsEventInterceptor {
    fun onEvent(event: StatisticsEvent): StatisticsEvent
}
