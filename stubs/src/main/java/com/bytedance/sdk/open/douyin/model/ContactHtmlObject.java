// Stand-in for the DouYin open SDK's ContactHtmlObject (com.bytedance.sdk.open.douyin.model): a web page to share.
package com.bytedance.sdk.open.douyin.model;

public class ContactHtmlObject {
    public String html;
    public String title;
    public String discription;
    public String thumbUrl;
}
