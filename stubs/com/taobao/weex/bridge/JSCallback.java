// Stand-in for the uni-app runtime, the host program that loads this plug-in and that no registry
// serves: a JavaScript callback that stays alive for further replies.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
