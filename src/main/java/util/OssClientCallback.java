/*
 * Callback that receives one OSS client object through onClient.
 */
package util;

import com.alibaba.sdk.android.oss.OSS;

public interface OssClientCallback {
    void onClient(OSS client);
}
