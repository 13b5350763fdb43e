// Stand-in for the DouYin open SDK's VideoObject (com.bytedance.sdk.open.aweme.base).
package com.bytedance.sdk.open.aweme.base;

import java.util.List;

public class VideoObject implements IMediaObject {
    public List<String> mVideoPaths;

    @Override
    public String mimeType() {
        return "video/*";
    }

    @Override
    public List<String> paths() {
        return mVideoPaths;
    }
}
