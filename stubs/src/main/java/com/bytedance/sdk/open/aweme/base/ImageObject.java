// Stand-in for the DouYin open SDK's ImageObject (com.bytedance.sdk.open.aweme.base).
package com.bytedance.sdk.open.aweme.base;

import java.util.List;

public class ImageObject implements IMediaObject {
    public List<String> mImagePaths;

    @Override
    public String mimeType() {
        return "image/*";
    }

    @Override
    public List<String> paths() {
        return mImagePaths;
    }
}
