// Stand-in for the Alibaba Cloud NUI speech SDK's AsrResult (com.alibaba.idst.nui): the service's JSON answer.
package com.alibaba.idst.nui;

public class AsrResult {
    public String allResponse;
}
