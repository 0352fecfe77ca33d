// Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: like the engine on a device,
// it loads the game's native library (libgame.so, whose stand-in is stubs/jni/game.c) when it is created.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed name, unlike cocos2d-x, which reads manifest meta-data.
        System.loadLibrary("game");
    }
}
