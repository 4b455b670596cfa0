package com.jalvovik.flutter;

import android.app.Activity;
import android.os.Bundle;

import com.jalvovik.flutter.channel.IMCmdManager;
import com.jalvovik.flutter.channel.OssManager;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The start: creates the Flutter engine and sets up the IM and OSS channels on it.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine flutterEngine = new FlutterEngine(this);
        IMCmdManager.getInstance().setupChannels(this, flutterEngine);
        OssManager.getInstance().attachToEngine(this, flutterEngine);
    }
}
