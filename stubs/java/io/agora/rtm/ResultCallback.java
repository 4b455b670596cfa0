// Stand-in for the RTM SDK's result callback: no registry serves that SDK.
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
