// Stand-in for the Aliyun NUI speech SDK's KwsResult (com.alibaba.idst.nui): keyword spotting, which no caller uses.
package com.alibaba.idst.nui;

public class KwsResult {
}
