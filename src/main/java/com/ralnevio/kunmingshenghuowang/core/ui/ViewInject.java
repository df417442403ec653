/*
 * Shows a short toast through the application context, so callers need no Context of their own.
 */
package com.ralnevio.kunmingshenghuowang.core.ui;

import android.widget.Toast;

import com.ralnevio.kunmingshenghuowang.AppContext;

public class ViewInject {

    public static void toast(String msg) {
        Toast.makeText(AppContext.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
