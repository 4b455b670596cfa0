/*
 * Bridges a Flutter app to Alibaba OSS uploads through two method channels: Dart calls arrive on
 * "jalvovik/oss_native", and upload progress and results go back on "jalvovik/oss_flutter". Dart
 * first allocates an OSS client under a clientId of its choosing, which is kept in the shared
 * clients map. Later upload calls name that clientId and a listenId. Each request passes through a
 * chain of checks (clientId present, client found, upload parameters valid), starts an
 * asynchronous put, and replies at once with the listenId. The final outcome arrives later as an
 * onUploadFileResult event tagged with that listenId. attachToEngine must run before any call,
 * since it sets the Application and both channels.
 */
package com.jalvovik.flutter.channel;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import util.ClientIdCallback;
import util.OssClientCallback;
import util.StringUtils;
import util.UploadParamsCallback;

/**
 * One shared instance is reached through getInstance, which reads it from InstanceHolder; every
 * handler below uses the same clients map and channels.
 */
public class OssManager {
    /**
     * Incoming channel for Dart requests; null until attachToEngine runs.
     */
    public MethodChannel nativeChannel;
    /**
     * Outgoing channel used for progress and result events; null until attachToEngine runs.
     */
    public MethodChannel flutterChannel;
    public FlutterEngine flutterEngine;
    public Application application;

    /**
     * Keyed by the clientId sent from Dart. A put under an existing id replaces the earlier
     * client, and removing an unknown id does nothing.
     */
    public Map<String, OSS> clients = new HashMap<>();

    /**
     * Builds an STS-credential OSS client from the call's arguments and stores it under clientId.
     * Any of the five string arguments being null or empty ends the call with a CODE_PARAM_ERROR
     * reply and stores nothing.
     */
    private void createClient(MethodCall call, MethodChannel.Result result, String clientId) {
        String accessKeyId = call.argument("accessKeyId");
        String secretKeyId = call.argument("secretKeyId");
        String securityToken = call.argument("securityToken");
        String expiration = call.argument("expiration");
        String endpoint = call.argument("endpoint");

        if (!StringUtils.isNotEmpty(accessKeyId) ||
                !StringUtils.isNotEmpty(secretKeyId) ||
                !StringUtils.isNotEmpty(securityToken) ||
                !StringUtils.isNotEmpty(expiration) ||
                !StringUtils.isNotEmpty(endpoint)) {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                    "param contain null ",
                    null);
            return;
        }

        OSSStsTokenCredentialProvider credentialProvider =
                new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Both timeouts are in milliseconds, so 10 * 1000 is ten seconds.
        conf.setConnectionTimeout(10 * 1000);
        conf.setSocketTimeout(10 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        conf.setHttpDnsEnable(false);
        OSSLog.enableLog();
        // Uses the Application captured by attachToEngine, so the client cannot be built before
        // the engine is attached.
        OSS oss = new OSSClient(application, endpoint, credentialProvider, conf);
        clients.put(clientId, oss);
        // Replies with the same clientId Dart passed, so Dart can use the reply as a handle.
        result.success(clientId);
    }

    /**
     * Replies with success even when no client was stored under clientId.
     */
    private void removeClient(MethodChannel.Result result, String clientId) {
        clients.remove(clientId);
        result.success(clientId);
    }

    /**
     * Called from the SDK's progress callback, which need not run on the main thread. The event is
     * therefore posted to the main looper, because Flutter channel calls must be made there.
     * bytesSent is always sent as 0, while totalByteSent carries the cumulative currentSize.
     */
    private void notifyUploadProgress(String listenId,
                                      PutObjectRequest request,
                                      long currentSize,
                                      long totalSize) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    flutterChannel.invokeMethod("onUploadFileProgress", new HashMap() {{
                        put("listenId", listenId);
                        put("bytesSent",0);
                        put("totalByteSent", currentSize);
                        put("totalBytesExpectedToSend", totalSize);
                    }});
                } catch (Throwable error) {
                    // A failed event send is only logged; the upload itself continues.
                    Log.e("AliOssManager","onUploadImageFileProgress_error", error);
                }
            }
        });
    }


    /**
     * Either hands the stored client to the callback or replies with CODE_CLIENT_NOT_FOUND_ERROR;
     * it never does both.
     */
    private void getClientOrFail(OssClientCallback callback, MethodChannel.Result result, String clientId) {
        OSS oss = clients.get(clientId);
        if (oss != null) {
            if (callback != null) callback.onClient(oss);
        } else {
            result.error(IMCmdErrorCode.CODE_CLIENT_NOT_FOUND_ERROR.value,
                    "miss client with id " + clientId,
                    null);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        // Posts asynchronously, so the runnable runs after the current main-thread work finishes,
        // even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Uploads the file straight from its local path. The reply is sent as soon as the put is
     * started, not when it finishes.
     */
    private void uploadFileWithClient(MethodCall call,
                                      MethodChannel.Result result,
                                      OSS client) {
        checkUploadParams(call, result, (listenId, bucketName, remotePath, localFilePath,
                                         callbackUrl, callbackBody, callbackVars) -> {
            PutObjectRequest putRequest = new PutObjectRequest(bucketName, remotePath, localFilePath);
            startPutObject(client, putRequest, listenId, remotePath, callbackUrl, callbackBody, callbackVars);
            result.success(listenId);
        });
    }

    /**
     * Decodes the file into a Bitmap and uploads JPEG bytes instead of the original file. Without
     * compressionSize the image is still re-encoded once at quality 100.
     */
    private void uploadImageWithClient(MethodCall call,
                                       MethodChannel.Result result,
                                       OSS client) {
         checkUploadParams(call, result, (listenId, bucketName, remotePath, localFilePath,
                                         callbackUrl, callbackBody, callbackVars) -> {
                Integer compressionSize = call.argument("compressionSize");
                // decodeFile yields null when the file cannot be decoded as an image, which is
                // reported as a parameter error.
                Bitmap uploadBitmap = BitmapFactory.decodeFile(localFilePath);
                if (uploadBitmap == null) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                            "localImage read error",
                            null);
                    return;
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                byte[] uploadData = outputStream.toByteArray();
                // compressionSize is an optional byte budget; when it is absent, the quality-100
                // bytes are uploaded.
                if (compressionSize != null) {
                    byte[] compressedBitmap = compressBitmap(uploadBitmap, compressionSize);
                    if (compressedBitmap != null) {
                        uploadData = compressedBitmap;
                    }
                }
                PutObjectRequest putRequest = new PutObjectRequest(bucketName, remotePath, uploadData);
                startPutObject(client, putRequest, listenId, remotePath, callbackUrl, callbackBody, callbackVars);
                result.success(listenId);
        });
    }

    /**
     * Upload path: withOssClient validates clientId and finds the client, uploadFileWithClient
     * validates the upload arguments, and startPutObject launches the transfer. The first failing
     * stage replies with an error and later stages don't run.
     */
    public final void uploadFile(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withOssClient(call, result, (ossClient) -> {
                uploadFileWithClient(call, result, ossClient);
        });
    }

    public final void uploadImageFile(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withOssClient(call, result, (ossClient) -> {
            uploadImageWithClient(call, result, ossClient);
        });
    }

    /**
     * Validates clientId, then creates and stores a new client under it.
     */
    public final void allocClient(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withClientId(call, result, (clientId) -> {
            createClient(call, result, clientId);
        });
    }

    /**
     * Checks bucketName, remotePath and localFilePath in that order, then checks that the file
     * exists, reporting only the first problem. listenId and the three server-callback values are
     * not checked and may be null. The map is read from the argument key "callbackVar".
     */
    public final void checkUploadParams(@NonNull MethodCall call,
                                        @NonNull MethodChannel.Result result,
                                        UploadParamsCallback callback) {
        String listenId = call.argument("listenId");
        String bucketName = call.argument("bucketName");
        String remotePath = call.argument("remotePath");
        String localFilePath = call.argument("localFilePath");
        String callbackUrl = call.argument("callbackUrl");
        String callbackBody = call.argument("callbackBody");
        Map callbackVars = call.argument("callbackVar");
        if (StringUtils.isEmpty(bucketName)) {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                    "miss bucketName",
                    null);
            return;
        }
        if (StringUtils.isEmpty(remotePath)) {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                    "miss remotePath",
                    null);
            return;
        }
        if (StringUtils.isEmpty(localFilePath)) {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                    "miss localFilePath",
                    null);
            return;
        }
        // Only existence is checked; an unreadable file still passes and fails later during decode
        // or upload.
        if (!(new File(localFilePath).exists())) {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                    "localFilePath not exit",
                    null);
            return;
        }

        if (callback != null) {
            callback.onParamsChecked(listenId, bucketName, remotePath, localFilePath, callbackUrl, callbackBody, callbackVars);
        }
    }

    /**
     * Shrinks JPEG output toward a byte budget in two phases. First it searches JPEG quality, then
     * it downsamples when quality alone is not enough. If the quality-100 encoding is already
     * under the budget, it is returned unchanged.
     */
    public final byte[] compressBitmap(Bitmap uploadBitmap, int compressionSize) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] uploadData;
        uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        uploadData = outputStream.toByteArray();
        if (uploadData.length < compressionSize) return uploadData;
        /* 先对 JPEG 质量进行二分查找 */
        int min = 0;
        int max = 100;
        int quality = 100;
        // Six halving steps narrow quality to within about 2 of the target. For example, with
        // target 100000: quality 50 gives 150000, so max becomes 50; quality 25 gives 80000, below
        // 90000, so min becomes 25; then 37 is tried.
        for (int i = 6; i > 0 ; i--) {
            quality = (max + min) / 2;
            outputStream.reset();
            uploadBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            uploadData = outputStream.toByteArray();
            // Output between 90% of the budget and the budget itself (90000 to 100000 for 100000)
            // is accepted at once. Below it, the search raises quality; above it, the search
            // lowers quality.
            if (uploadData.length < compressionSize * 0.9) {
                min = quality;
            } else if (uploadData.length > compressionSize){
                max = quality;
            } else {
                break;
            }
        }
        // The last quality tried may still be over budget, whether the loop ran out of steps or
        // the result lies between the window's edges.
        if (uploadData.length < compressionSize) return uploadData;

        /* 再按采样率缩小,直到大小不再变化 */
        int previousLength = 0;
        // previousLength starts at 0, so the first pass always runs while over target. The loop ends
        // once under target or when a pass leaves the byte count unchanged, so it cannot spin on
        // an image that no longer shrinks.
        while (uploadData.length > compressionSize && uploadData.length != previousLength) {
            previousLength = uploadData.length;
            BitmapFactory.Options newOptions = new BitmapFactory.Options();
            // The sample size is the square root of the size ratio, because pixel count falls with
            // its square. For example, 4000000 bytes against 500000 gives sqrt(8) ≈ 2.83,
            // truncated to 2. A ratio under 4 gives 1, which does not downsample.
            newOptions.inSampleSize = (int) Math.sqrt((double) uploadData.length / compressionSize);
            // Decodes from the bytes last written to outputStream, so each pass samples the
            // previous pass's JPEG, not the original bitmap.
            Bitmap sampleSizeBitmap = BitmapFactory.decodeStream(
                    new ByteArrayInputStream(outputStream.toByteArray()), null, newOptions);
            outputStream.reset();
            // Each downsampled bitmap is re-encoded at quality 100, so the quality found in the
            // first phase is not reused here.
            sampleSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            uploadData = outputStream.toByteArray();
        }
        return uploadData;
    }

    /**
     * Validates clientId, then removes that client and echoes the id back.
     */
    public final void deallocClient(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withClientId(call, result, (clientId) -> {
            removeClient(result, clientId);
        });
    }

    /**
     * Attaches progress reporting and, when configured, an OSS server callback, then starts an
     * asynchronous put. Completion in either direction is reported to Dart as onUploadFileResult
     * carrying the same listenId and remotePath.
     */
    public final void startPutObject(OSS client,
                                     PutObjectRequest request,
                                     String listenId,
                                     String remotePath,
                                     String callbackUrl,
                                     String callbackBody,
                                     Map callbackVars) {
        request.setProgressCallback((r, currentSize, totalSize) -> {
            notifyUploadProgress(listenId, r, currentSize, totalSize);
        });
        // The server callback is set only when callbackUrl, callbackBody and callbackVars are all
        // present; otherwise the object is uploaded without one.
        if (StringUtils.isNotEmpty(callbackUrl) && StringUtils.isNotEmpty(callbackBody) && (callbackVars != null)) {
            // 设置上传回调参数
            request.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    put("callbackBody", callbackBody);
                }
            });
            request.setCallbackVars(callbackVars);
        }
        // Returns immediately. onSuccess and onFailure run later, off the calling thread, and post
        // their events to the main thread.
        client.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest r, PutObjectResult result) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            flutterChannel.invokeMethod("onUploadFileResult", new HashMap() {{
                                put("listenId", listenId);
                                put("isSucceed", true);
                                put("remotePath", remotePath);
                                // The body returned by the server callback is forwarded to Dart as
                                // resultStr.
                                put("resultStr", result.getServerCallbackReturnBody());
                            }});
                        } catch (Throwable error) {
                            Log.e("AliOssManager", "onUploadImageFileResult_error", error);
                        }
                    }
                });
            }
            @Override
            public void onFailure(PutObjectRequest r, ClientException e, ServiceException serviceException) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            flutterChannel.invokeMethod("onUploadFileResult", new HashMap() {{
                                put("listenId", listenId);
                                put("isSucceed", false);
                                put("remotePath", remotePath);
                                // serviceException is null when the failure happened on the client side
                                put("errorCode", serviceException != null ? serviceException.getErrorCode() : null);
                                put("errorLocalizedDescription", serviceException != null
                                        ? serviceException.getRawMessage()
                                        : (e != null ? e.getMessage() : null));
                            }});
                        } catch (Throwable error) {
                            Log.e("AliOssManager", "onUploadImageFileResult_error", error);
                        }
                    }
                });
            }
        });
    }

    /**
     * The value string is what Dart receives as the error code in result.error.
     */
    public enum IMCmdErrorCode {
        CODE_SUCCEED("0"),
        CODE_UNEXPECTED_ERROR("1"),
        CODE_PARAM_ERROR("2"),
        CODE_CLIENT_NOT_FOUND_ERROR("3"),
        CODE_UPLOAD_ERROR("4");

        public String value;

        IMCmdErrorCode(String value) {
            this.value = value;
        }
    }
    
    /**
     * A null or empty clientId gets a CODE_PARAM_ERROR reply, and the consumer is not called.
     */
    public void withClientId(@NonNull MethodCall call, @NonNull MethodChannel.Result result, ClientIdCallback consumer) {
            String clientId = call.argument("clientId");
            if (clientId != null && clientId.length() > 0) {
                if (consumer != null) consumer.onClientId(clientId);
            } else {
                result.error(IMCmdErrorCode.CODE_PARAM_ERROR.value,
                        "miss clientId",
                        null);
            }
    }


    /**
     * Combines the clientId check with the map lookup, so callers receive a live OSS client or an
     * error reply has already been sent.
     */
    public void withOssClient(@NonNull MethodCall call, @NonNull MethodChannel.Result result, OssClientCallback callback) {
        withClientId(call, result, (clientId) -> {
            getClientOrFail(callback, result, clientId);
        });
    }

    // 静态内部类持有实例 没有线程安全问题
    public static class InstanceHolder {
        /**
         * A nested class's static field is initialized on the class's first use, so the instance
         * is created on the first getInstance call.
         */
        public static final OssManager instance = new OssManager();
    }

    public OssManager(){}

    public static OssManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Must be called before Dart makes any call. Calling it again replaces the Application, both
     * channels and the handler but keeps the clients map.
     */
    public void attachToEngine(Activity activity, FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
        application = activity.getApplication();
        flutterChannel = new MethodChannel( flutterEngine.getDartExecutor().getBinaryMessenger(),"jalvovik/oss_flutter");
        nativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),"jalvovik/oss_native");
        this.nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                // Every incoming call is logged at error level with its method name.
                Log.e("AliOssManager", "sampleco flutter call " + call.method);
                if (call.method.equals("allocClient")) {
                    allocClient(call, result);
                } else if (call.method.equals("deallocClient")) {
                    deallocClient(call, result);
                } else if (call.method.equals("uploadImageFile")) {
                    uploadImageFile(call, result);
                } else if (call.method.equals("uploadFile")) {
                    uploadFile(call, result);
                } else{
                    // Any other method name is answered with notImplemented, so Dart sees a
                    // missing-plugin error and not a silent call.
                    result.notImplemented();
                }
            }
        });
    }

}
