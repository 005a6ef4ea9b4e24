package com.ixlerel.dev5820.app754579;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks. A screen keeps its running task in one field of this
 * type and cancels it; a cancelled task calls no listener.
 */
public abstract class AsyncTaskBase<P, Q, R> extends AsyncTask<P, Q, R> {
}
