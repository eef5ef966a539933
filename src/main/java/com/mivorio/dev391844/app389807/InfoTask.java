package com.mivorio.dev391844.app389807;

import android.os.AsyncTask;

// Base of the background lookups behind a screen's track info dialog.
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
