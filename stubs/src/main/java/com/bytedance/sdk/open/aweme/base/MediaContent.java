// Stand-in for the DouYin open SDK's MediaContent (com.bytedance.sdk.open.aweme.base).
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public IMediaObject mMediaObject;
}
