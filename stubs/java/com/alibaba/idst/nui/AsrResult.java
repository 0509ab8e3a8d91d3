// Stand-in for the Aliyun NUI speech SDK's AsrResult (com.alibaba.idst.nui): the JSON text of one recognition event.
package com.alibaba.idst.nui;

public class AsrResult {
    public String asrResult;

    public AsrResult(String asrResult) {
        this.asrResult = asrResult;
    }
}
