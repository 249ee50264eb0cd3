package com.fenvenia.huixiang_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * 主 Activity —— Flutter 引擎入口
 *
 * 通过 configureFlutterEngine 注册 StreamingAudioPlugin，将其生命周期与 Flutter 引擎绑定。
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // super runs first so generated plugins are registered before StreamingAudioPlugin is
        // added to this engine.
        flutterEngine.plugins.add(StreamingAudioPlugin())
    }
}
