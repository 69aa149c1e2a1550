/*
 * Gives subclasses a print method that logs the object's class name and Gson JSON at error level
 * under tag "MM".
 */
package com.velrano.bean;

import android.util.Log;

import com.google.gson.Gson;

public class DypBaseBean {
    public void print(){
        Gson gson = new Gson();
        Log.e("MM", getClass().getSimpleName() + ":" + gson.toJson(this));
    }
}
