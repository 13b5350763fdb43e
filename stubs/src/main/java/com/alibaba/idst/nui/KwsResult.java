// Stand-in for the Alibaba Cloud NUI speech SDK's KwsResult (com.alibaba.idst.nui): a wake-word result (none here).
package com.alibaba.idst.nui;

public class KwsResult {
}
