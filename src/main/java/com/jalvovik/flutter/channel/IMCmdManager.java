/*
 * Connects a Flutter app to an RTM messaging client through two method channels on one engine.
 * setupChannels must run first: it stores the application and engine and registers a handler on
 * the inbound channel that routes each named call to a command method. Every command except
 * creation goes through requireAppId and withRtmClient. These look up, in the shared rtmClients
 * map, the client created earlier for the call's app_id, and answer with an IMCmdErrorCode string
 * when an argument or client is missing. SDK results and listener events are posted to the main
 * thread before the reply is sent or an event is invoked on the outbound channel, and each event
 * is tagged with its app_id.
 */
package com.jalvovik.flutter.channel;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import callback.AppIdCallback;
import callback.RtmClientCallback;

public class IMCmdManager {

    /**
     * Outbound channel on which listener events are invoked toward Dart. It stays null until
     * setupChannels runs. The event runnables catch any Throwable from invokeMethod and only log
     * it, so an event fired without a channel is dropped.
     */
    public MethodChannel flutterChannel;

    /**
     * Name of the inbound channel that receives Dart's commands; the Dart side must use the same
     * name for its calls to arrive here.
     */
    public final String nativeChannelName = "jalvovik/im_native";

    /**
     * Name of the outbound channel used for the events raised by the listener that createRtmClient
     * registers.
     */
    public final String flutterChannelName = "jalvovik/im_flutter";

    /**
     * One client per app id. Filled only by createRtmClient and read by every other command. A
     * second create for the same app id replaces the stored entry and releases the old client.
     */
    public Map<String, RtmClient> rtmClients = new HashMap<>();

    /**
     * The constructor is public, so other instances can be built, but getInstance always returns
     * the single holder instance.
     */
    public IMCmdManager() {
    }

    /**
     * The holder's static field is created when the class is first initialized, which happens on
     * the first getInstance call, so the shared manager is built lazily and only once.
     */
    public static class SingletonHolder {
        public static final IMCmdManager instance = new IMCmdManager();
    }

    public static IMCmdManager getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Null until setupChannels runs; it is the context createRtmClient passes to
     * RtmClient.createInstance.
     */
    public Application application;

    public FlutterEngine flutterEngine;

    /**
     * Must run before any command, because both channels and the application are set here. Both
     * channels share the engine's binary messenger and differ only in name. Calling it again
     * replaces the engine, the application and both channels with new ones.
     */
    public void setupChannels(Activity activity, FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
        this.application = activity.getApplication();
        flutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), flutterChannelName);

        nativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), nativeChannelName);
        // Dispatches on the method name. Any name not listed here goes to result.notImplemented().
        nativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                Log.e("IMCmdManager", "flutter call " + call.method);
                // Names compared here are the names Dart uses. createRtmInstance maps to
                // createRtmClient, the only command that does not need a client created earlier.
                if (call.method.equals("createRtmInstance")) {
                    createRtmClient(call, result);
                } else if (call.method.equals("login")) {
                    login(call, result);
                } else if (call.method.equals("logout")) {
                    logout(call, result);
                } else if (call.method.equals("queryPeersOnlineStatus")) {
                    queryPeersOnlineStatus(call, result);
                } else if (call.method.equals("subscribePeersOnlineStatus")) {
                    subscribePeersOnlineStatus(call, result);
                } else if (call.method.equals("queryPeersBySubscriptionOption")) {
                    queryPeersBySubscriptionOption(call, result);
                } else if (call.method.equals("sendMessage")) {
                    sendMessage(call, result);
                } else {
                    result.notImplemented();
                }
            }
        });
    }

    /**
     * Key read from each call's arguments to pick a client. It is also the key under which the app
     * id is echoed back in the create reply and in every event map.
     */
    public final String appIdKey = "app_id";

    /**
     * Calls callback only for a non-empty app_id. A null or empty value answers CODE_PARAM_ERROR
     * and the callback never runs. A non-String app_id throws ClassCastException.
     */
    public void requireAppId(@NonNull MethodCall call, @NonNull MethodChannel.Result result, AppIdCallback callback) {
        String appId = call.argument(appIdKey);
        if (appId != null && appId.length() > 0) {
            if (callback != null) {
                callback.onAppId(appId);
            }
        } else {
            result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss " + appIdKey, null);
        }
    }

    /**
     * Runs action with the client stored for the call's app_id. A missing app_id gives
     * CODE_PARAM_ERROR from requireAppId, and an app_id with no created client gives
     * CODE_LOAD_ERROR. Anything thrown synchronously by action gives CODE_UNEXPECTED_ERROR with
     * its message. Errors reported later by SDK callbacks are not caught here; each command
     * handles those itself.
     */
    public void withRtmClient(@NonNull MethodCall call, @NonNull MethodChannel.Result result, RtmClientCallback action) {
        requireAppId(call, result, new AppIdCallback() {
            @Override
            public void onAppId(String appId) {
                // A client is found only if createRtmClient succeeded for this exact app_id
                // string, since lookup uses plain HashMap key equality.
                RtmClient client = rtmClients.get(appId);
                if (client != null) {
                    if (action != null) {
                        try {
                            action.onRtmClient(client);
                        } catch (Throwable throwable) {
                            // For example, a peer_ids argument that is not a List makes the typed
                            // call.argument assignment throw ClassCastException, which lands here.
                            result.error(IMCmdErrorCode.CODE_UNEXPECTED_ERROR.code, throwable.getMessage(), null);
                        }
                    }
                } else {
                    result.error(IMCmdErrorCode.CODE_LOAD_ERROR.code, "miss rtmClient", null);
                }
            }
        });
    }


    /**
     * Creates the client for app_id and stores it so all other commands can find it. The listener
     * handed to the SDK captures appId. Each of its five callbacks forwards the event to Dart
     * under the same method name, with app_id in the arguments, after posting to the main thread.
     */
    public void createRtmClient(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        requireAppId(call, result, new AppIdCallback() {
            @Override
            public void onAppId(String appId) {
                try {
                    RtmClient client = RtmClient.createInstance(application, appId, new RtmClientListener() {
                        @Override
                        public void onConnectionStateChanged(int state, int reason) {
                            // Posting keeps invokeMethod on the main thread even when the SDK
                            // calls the listener from another thread. The runnable catches and
                            // logs anything thrown, so a failed forward does not escape the posted
                            // task.
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        flutterChannel.invokeMethod("onConnectionStateChanged",
                                                new HashMap() {{
                                                    put(appIdKey, appId);
                                                    put("state", state);
                                                    put("reason", reason);
                                                }}
                                        );
                                    } catch (Throwable throwable) {
                                        Log.e("IMCmdManager", "onConnectionStateChanged_error", throwable);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onMessageReceived(RtmMessage message, String peerId) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Map<String, Object> messageMap = new HashMap<>();
                                        // text is put only when present, so Dart sees no text key
                                        // for such messages, while the other three fields are
                                        // always sent.
                                        if (message.getText() != null) {
                                            messageMap.put("text", message.getText());
                                        }
                                        messageMap.put("messageType", message.getMessageType());
                                        messageMap.put("serverReceivedTimeTs", message.getServerReceivedTs());
                                        messageMap.put("isOfflineMessage", message.isOfflineMessage());
                                        flutterChannel.invokeMethod("onMessageReceived",
                                                new HashMap() {{
                                                    put(appIdKey, appId);
                                                    put("rtmMessage", messageMap);
                                                    // peerId is added only when the SDK supplies one, so
                                                    // Dart must treat the key as optional.
                                                    if (peerId != null) {
                                                        put("peerId", peerId);
                                                    }
                                                }}
                                        );
                                    } catch (Throwable throwable) {
                                        Log.e("IMCmdManager", "onMessageReceived_error", throwable);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onPeersOnlineStatusChanged(Map<String, Integer> statusMap) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        flutterChannel.invokeMethod("onPeersOnlineStatusChanged",
                                                new HashMap() {{
                                                    put(appIdKey, appId);
                                                    // A null status map from the SDK produces an event
                                                    // carrying only app_id.
                                                    if (statusMap != null) {
                                                        put("onlineStatusMap", statusMap);
                                                    }
                                                }}
                                        );
                                    } catch (Throwable throwable) {
                                        Log.e("IMCmdManager", "onPeersOnlineStatusChanged_error", throwable);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTokenExpired() {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        flutterChannel.invokeMethod("onTokenExpired",
                                                new HashMap() {{ put(appIdKey, appId); }}
                                        );
                                    } catch (Throwable throwable) {
                                        Log.e("IMCmdManager", "onTokenExpired_error", throwable);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTokenPrivilegeWillExpire() {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        flutterChannel.invokeMethod("onTokenPrivilegeWillExpire",
                                                new HashMap() {{ put(appIdKey, appId); }}
                                        );
                                    } catch (Throwable throwable) {
                                        Log.e("IMCmdManager", "onTokenPrivilegeWillExpire_error", throwable);
                                    }
                                }
                            });
                        }
                    });
                    // put returns the client stored before. Releasing it only after the new client
                    // was created means a failing createInstance leaves the old client in place
                    // and still usable.
                    RtmClient oldClient = rtmClients.put(appId, client);
                    if (oldClient != null) {
                        oldClient.release();
                    }
                    // The success reply is a map holding only app_id, unlike the other commands,
                    // which reply with the CODE_SUCCEED string.
                    result.success(new HashMap() {
                        {
                            put(appIdKey, appId);
                        }
                    });
                } catch (Exception e) {
                    // Any exception from createInstance or from releasing the old client reports
                    // CODE_LOAD_ERROR. If release throws, the new client is already stored.
                    result.error(IMCmdErrorCode.CODE_LOAD_ERROR.code, e.getMessage(), null);
                }
            }
        });

    }


    /**
     * Logs the stored client in as peer_id with an optional token. The reply comes later from the
     * SDK callback, posted to the main thread. Only an exception thrown by the login call itself
     * answers at once with CODE_UNEXPECTED_ERROR.
     */
    public void login(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                String peerId = call.argument("peer_id");
                String rtmLoginToken = call.argument("rtm_login_token");
                // An empty token is sent as null, so Dart can pass an empty string to mean no
                // token.
                if (rtmLoginToken != null && rtmLoginToken.length() == 0) {
                    rtmLoginToken = null;
                }
                // Only null is rejected here, so an empty peer_id reaches the SDK, unlike
                // sendMessage, which rejects it.
                if (peerId == null) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss peer_id", null);
                    return;
                }
                try {
                    rtmClient.login(rtmLoginToken, peerId, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            runOnMainThread(() -> result.success(IMCmdErrorCode.CODE_SUCCEED.code));
                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {
                            // The error text joins the SDK error code and description with one
                            // space; for example, code 8 with description "timeout" gives "8
                            // timeout". Every command uses the same format.
                            runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_LOGIN_FAIL.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                        }
                    });
                } catch (Exception e) {
                    result.error(IMCmdErrorCode.CODE_UNEXPECTED_ERROR.code, e.getMessage(), null);
                }
            }
        });
    }


    /**
     * Logs out the stored client but keeps it in rtmClients, so a later login for the same app_id
     * reuses it without another create.
     */
    public void logout(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                try {
                    rtmClient.logout(new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            runOnMainThread(() -> result.success(IMCmdErrorCode.CODE_SUCCEED.code));
                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {
                            runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_LOGOUT_FAIL.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                        }
                    });
                } catch (Exception e) {
                    result.error(IMCmdErrorCode.CODE_UNEXPECTED_ERROR.code, e.getMessage(), null);
                }
            }
        });
    }


    /**
     * Asks the SDK for the peers subscribed under option 0 and replies with their ids. There is no
     * try/catch here: a synchronous throw from the SDK call becomes CODE_UNEXPECTED_ERROR in
     * withRtmClient.
     */
    public void queryPeersBySubscriptionOption(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                rtmClient.queryPeersBySubscriptionOption(0, new ResultCallback<Set<String>>() {
                    @Override
                    public void onSuccess(Set<String> subscribedPeerIds) {
                        runOnMainThread(() -> result.success(subscribedPeerIds));
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_QUERY_PEERS_BY_SUBSCRITION_OPTION.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                    }
                });
            }
        });
    }

    /**
     * Requires a non-empty peer_ids list. The list is copied into a HashSet, so duplicates
     * collapse: ["a", "a", "b"] is queried as {a, b}. On success the reply is the SDK's map from
     * peer id to online flag.
     */
    public void queryPeersOnlineStatus(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                List<String> peerIdList = call.argument("peer_ids");
                if (peerIdList == null || peerIdList.size() == 0) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss peer_ids", null);
                    return;
                }
                rtmClient.queryPeersOnlineStatus(new HashSet<>(peerIdList), new ResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onSuccess(Map<String, Boolean> stringBooleanMap) {
                        runOnMainThread(() -> result.success(stringBooleanMap));
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_QUERY_PEERS_ONLINE_STATUS.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                    }
                });
            }
        });
    }


    // 切换到主线程执行
    public void runOnMainThread(Runnable runnable) {
        // A new Handler on the main looper is created for each call. post always defers, so even
        // when already on the main thread the runnable runs only after the current message
        // finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sends message_content as a text message to peer_id with default send options. peer_id must
     * be non-empty, but message_content only needs to be non-null, so an empty string is sent as
     * empty text.
     */
    public void sendMessage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                String peerId = call.argument("peer_id");
                if (peerId == null || peerId.length() == 0) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss peer_id", null);
                    return;
                }
                String messageContent = call.argument("message_content");
                if (messageContent == null) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss message_content", null);
                    return;
                }
                // The message is created by the same client it is sent through.
                RtmMessage rtmMessage = rtmClient.createMessage();
                rtmMessage.setText(messageContent);
                rtmClient.sendMessageToPeer(peerId, rtmMessage, new SendMessageOptions(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        runOnMainThread(() -> result.success(IMCmdErrorCode.CODE_SUCCEED.code));
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_SEND_MESSAGE.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                    }
                });
            }
        });
    }


    /**
     * Applies the same peer_ids rules and duplicate collapsing as queryPeersOnlineStatus; a
     * successful reply carries only CODE_SUCCEED.
     */
    public void subscribePeersOnlineStatus(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        withRtmClient(call, result, new RtmClientCallback() {
            @Override
            public void onRtmClient(RtmClient rtmClient) {
                List<String> peerIdList = call.argument("peer_ids");
                if (peerIdList == null || peerIdList.size() == 0) {
                    result.error(IMCmdErrorCode.CODE_PARAM_ERROR.code, "miss peer_ids", null);
                    return;
                }
                rtmClient.subscribePeersOnlineStatus(new HashSet<>(peerIdList), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        runOnMainThread(() -> result.success(IMCmdErrorCode.CODE_SUCCEED.code));
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        runOnMainThread(() -> result.error(IMCmdErrorCode.CODE_SUBSCRIBE_PEERS_ONLINE_STATUS.code, errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), null));
                    }
                });
            }
        });
    }


    /**
     * Inbound channel for Dart commands; its handler is set in setupChannels.
     */
    public MethodChannel nativeChannel;



    /**
     * Codes are sent as strings. CODE_SUCCEED is the value passed to result.success, and the rest
     * are the code argument of result.error. Each failing SDK operation has its own code; for
     * example, a failed logout reports "5".
     */
    public enum IMCmdErrorCode {
        // 调用成功

        CODE_SUCCEED("0"),

        /// 未预期异常

        CODE_UNEXPECTED_ERROR("1"),

        /// 参数错误

        CODE_PARAM_ERROR("2"),

        /// 加载异常

        CODE_LOAD_ERROR("3"),

        /// 登录异常

        CODE_LOGIN_FAIL("4"),

        /// 登出异常

        CODE_LOGOUT_FAIL("5"),

        /// 查询用户在线状态异常

        CODE_QUERY_PEERS_ONLINE_STATUS("6"),

        /// 订阅在线用户变化异常

        CODE_SUBSCRIBE_PEERS_ONLINE_STATUS("7"),

        /// 查询订阅的用户异常

        CODE_QUERY_PEERS_BY_SUBSCRITION_OPTION("8"),

        /// 发送消息异常

        CODE_SEND_MESSAGE("9");

        /**
         * The string sent to Dart. It is not final, so assigning it would change the code for
         * every later reply using that constant.
         */
        public String code;

        IMCmdErrorCode(String code) {
            this.code = code;
        }
    }


}
