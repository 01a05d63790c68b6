package jp.co.melsalor.salonapps.activity;

import android.app.Activity;

// 起動画面（ランチャーから開き、プッシュ通知のタップでも開く）
public class SplashActivity extends Activity {
}
