/*
 * Hosts the Capacitor web app in a bridge activity, with the WebAuth plugin available to it.
 */
package com.lorlevia.ots;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Đăng ký plugin trước super.onCreate()
    registerPlugin(WebAuthPlugin.class);
    super.onCreate(savedInstanceState);
  }

}
