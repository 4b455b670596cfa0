/*
 * Callback taking seven upload parameters: listen id, bucket, paths and callback URL, body,
 * variables.
 */
package util;

import java.util.Map;

public interface UploadParamsCallback {
    void onParamsChecked(String listenId, String bucketName, String remotePath, String localFilePath,
                         String callbackUrl, String callbackBody, Map callbackVars);
}
