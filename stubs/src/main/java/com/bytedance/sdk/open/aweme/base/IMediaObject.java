// Stand-in for the DouYin open SDK's IMediaObject (com.bytedance.sdk.open.aweme.base): the media of a share.
package com.bytedance.sdk.open.aweme.base;

import java.util.List;

public interface IMediaObject {
    /** The MIME type of the media, for the share intent. */
    String mimeType();

    /** The media as URI strings (content:// or file paths). */
    List<String> paths();
}
