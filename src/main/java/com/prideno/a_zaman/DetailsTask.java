package com.prideno.a_zaman;

import android.os.AsyncTask;

/**
 * A track-info lookup running off the main thread; a screen keeps the running one so it can
 * cancel it.
 */
public abstract class DetailsTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
