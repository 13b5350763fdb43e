// Stand-in for the DouYin open SDK's Share (com.bytedance.sdk.open.aweme.share): publishing media in DouYin.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public String mState;
    }

    public static class Response extends BaseResp {
        public String state;
    }
}
