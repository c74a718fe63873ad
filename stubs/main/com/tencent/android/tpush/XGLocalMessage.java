// Stand-in for Tencent's XG push SDK: a local notification's type, text and time
// (date yyyyMMdd, hour HH and minute mm, in local time).
package com.tencent.android.tpush;

public class XGLocalMessage {
    private int type;
    private String title;
    private String content;
    private String date;
    private String hour;
    private String min;

    public void setType(int type) { this.type = type; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setDate(String date) { this.date = date; }
    public void setHour(String hour) { this.hour = hour; }
    public void setMin(String min) { this.min = min; }

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getDate() { return date; }
    public String getHour() { return hour; }
    public String getMin() { return min; }
}
