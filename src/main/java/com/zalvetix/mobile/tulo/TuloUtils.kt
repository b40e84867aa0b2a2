/*
 * Turns app statistics events into tracker inputs. setEpaperContent reads string attributes of a
 * StatisticsEvent, with double quotes stripped, into a Content for an e-paper page. It parses the
 * issue name into a publish date through convertDate. getEventName maps app event names to
 * TuloEvent strings.
 */
package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Content
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import se.obnetor.frt.statistics.StatisticsEvent

class TuloUtils {

    companion object {
        /**
         * Each field comes from one attribute, so an absent attribute changes only its own field;
         * authorId and keywords are one-element arrays.
         */
        fun setEpaperContent(event: StatisticsEvent): Content {
            return Content.builder()
                .articleId(getStringValueWithOutQuotes(event, "IssuePageNumber"))
                .type(getStringValueWithOutQuotes(event, "PageAnalyticsID"))
                .authorId(arrayOf(getStringValueWithOutQuotes(event, "ProductName")))
                .keywords(arrayOf(getStringValueWithOutQuotes(event, "ProductTag")))
                .publishDate(convertDate(getStringValueWithOutQuotes(event, "IssueName")))
                .build()
        }

        fun convertDate(dateStr:String): Date?
        {
            val timeZone = TimeZone.getTimeZone("UTC")
            // The pattern needs minutes but no seconds, followed by a literal Z. Parsing with a
            // ParsePosition returns null on mismatch instead of throwing, and it ignores any text
            // after a match.
            val formater: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
            formater.timeZone = timeZone

            // Text that is not such a date, e.g. "null" for a missing attribute, gives null.
            return formater.parse(dateStr, ParsePosition(0))
        }

        fun getJSONObject(data: String): String {
            // The data is parsed and written out again in compact form; text that is not a JSON
            // object throws JSONException.
            return JSONObject(data).toString()
        }

        fun getEventName(eventName:String): String {
            // Matching is exact and case-sensitive; both "epaperOpen" and "epaperOpened" give the
            // EPAPEROPENED string.
            return when(eventName){
                "empty" -> {TuloEvent.EMPTY.event}
                "articleListView" -> {TuloEvent.ARTICLELISTVIEW.event}
                "articleListRowView" -> {TuloEvent.ARTICLELISTROWVIEW.event}
                "articleView" -> {TuloEvent.ARTICLEVIEW.event}
                "epaperOpen" -> {TuloEvent.EPAPEROPENED.event}
                "epaperList" -> {TuloEvent.EPAPERLIST.event}
                "epaperPageView" -> {TuloEvent.EPAPERMODULE.event}
                "showNotification" -> {TuloEvent.SHOWNOTIFICATION.event}
                "openNotification" -> {TuloEvent.OPENNOTIFICATION.event}
                "epaperClosed" -> {TuloEvent.EPAPERCLOSED.event}
                "viewShow" -> {TuloEvent.VIEWSHOW.event}
                "epaperOpened" -> {TuloEvent.EPAPEROPENED.event}
                "epaperDownloaded" -> {TuloEvent.EPAPERDOWNLOADED.event}
                "epaperNavigateToPage" -> {TuloEvent.EPAPERNAVIGATETOPAGE.event}
                "notificationsDeactivated" -> {TuloEvent.NOTIFICATIONDEACTIVATED.event}
                "notificationsActivated" -> {TuloEvent.NOTIFICATIONACTIVATED.event}
                else ->{
                    // Any unlisted name is reported as the EMPTY string rather than rejected.
                    TuloEvent.EMPTY.event
                }
            }
        }

        fun getStringValueWithOutQuotes(event: StatisticsEvent, key:String):String{
            // Removes every double quote, including any inside the value, not only the surrounding
            // ones.
            return event.getAttributes()[key].toString().replace("\"", "")
        }
    }

}
