// Stand-in for the DouYin open SDK's ShareToContact (com.bytedance.sdk.open.douyin): sharing to a DouYin contact.
package com.bytedance.sdk.open.douyin;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

public class ShareToContact {
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public String mState;
        public ContactHtmlObject htmlObject;
    }

    public static class Response extends BaseResp {
        public String mState;
    }
}
