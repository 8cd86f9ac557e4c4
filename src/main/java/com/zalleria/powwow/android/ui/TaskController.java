/*
 * Declares a static GoPDFView method whose body is empty.
 */
package com.zalleria.powwow.android.ui;

public class TaskController {

    public static void GoPDFView(){
    }
}
