package com.elnera.alarm.http;

/**
 * 应用内异步任务的基类，直接沿用 android.os.AsyncTask
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
