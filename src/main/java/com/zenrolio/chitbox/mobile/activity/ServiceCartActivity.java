/*
 * Shows the cart screen by inflating its layout and setting the title to "Cart"; the home screen's
 * cart action view opens it.
 */
package com.zenrolio.chitbox.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zenrolio.chitbox.mobile.R;

public class ServiceCartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_cart);
        setTitle("Cart");
    }


}
