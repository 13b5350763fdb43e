// Stand-in for the DouYin open SDK's BaseReq (com.bytedance.sdk.open.aweme.common.model).
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
