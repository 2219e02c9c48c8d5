// Stand-in for the uni-app runtime, the host program that loads this plug-in and that no registry
// serves: a JavaScript callback that takes one reply.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
