/*
 * Lists the tracked app actions, each paired with the event name string that is actually reported.
 * TuloUtils.getEventName maps incoming camel-case names onto these strings, so the strings, not
 * the constant names, are what the app sends.
 */
package com.zalvetix.mobile.tulo

enum class TuloEvent(val event: String) {
    APPOPEN("AppOpen"),
    PAGEVIEW("pageview"),
    EMPTY("empty"),
    EPAPERLIST("EpaperList"),
    ARTICLEVIEW("ArticleViews"),
    ARTICLELISTVIEW("ArticleListView"),
    ARTICLELISTROWVIEW("ArticleListRowView"),
    ARTICLEREAD("ArticleRead"),
    EPAPEROPENED("EpaperOpened"),
    EPAPERCLOSED("EpaperClosed"),
    EPAPERDOWNLOADED("EpaperDownloaded"),
    EPAPERTIMESPENT("EpaperTimeSpent"),
    EPAPERPAGECHANGE("EpaperPageChange"),
    EPAPERTAB("EpaperOpened"),
    EPAPERMODULE("EpaperPageView"),
    EPAPERNAVIGATETOPAGE("EpaperNavigateToPage"),
    VIEWSHOW("viewShow"),
    SHOWNOTIFICATION("ShowNotification"),
    OPENNOTIFICATION("openNotification"),
    NOTIFICATIONACTIVATED("notificationsActivated"),
    NOTIFICATIONDEACTIVATED("notificationsDeactivated"),
}
